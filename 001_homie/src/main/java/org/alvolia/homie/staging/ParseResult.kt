package org.alvolia.homie.staging

/** Result for parsing a CSV file.
 *
 * @property rows Rows that were successfully parsed.
 * @property errors Parsing errors.
 */
data class ParseResult(
  val rows: List<CSVRow>,
  val errors: List<String>
)
