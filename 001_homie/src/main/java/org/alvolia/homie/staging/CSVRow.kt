/*
 * Holds one parsed transaction row; only postedDate may be null, and data-class equality compares
 * every field.
 */
package org.alvolia.homie.staging

import java.math.BigDecimal
import java.time.LocalDate

data class CSVRow(
  val transactionId: String,
  val description: String,
  val amount: BigDecimal,
  val transactionDate: LocalDate,
  val postedDate: LocalDate?,
  val accountNumber: String,
  val subcategoryName: String
)
