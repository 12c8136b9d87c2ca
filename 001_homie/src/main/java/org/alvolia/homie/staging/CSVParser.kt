package org.alvolia.homie.staging

import org.slf4j.LoggerFactory
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Parser for Frollo CSV export format.
 *
 * Supports the following CSV header format:
 * transaction_id,description,user_description,amount,currency,transaction_date,posted_date,
 * account_number,account_name,credit_debit,transaction_type,provider_name,merchant_name,
 * budget_category,category_name,user_tags,notes,included
 */
object CSVParser {

    private val log = LoggerFactory.getLogger(CSVParser::class.java)

    private val dateFormatters = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd"),
        DateTimeFormatter.ofPattern("dd/MM/yyyy"),
        DateTimeFormatter.ISO_DATE
    )

    /**
     * Parses CSV content and returns a ParseResult with rows and any errors.
     */
    fun parse(csvContent: String): ParseResult {
        // Blank lines are dropped first, so "Row N" in errors counts non-blank lines. The header
        // is row 1.
        val lines = csvContent.lines().filter { it.isNotBlank() }

        if (lines.isEmpty()) {
            return ParseResult(emptyList(), listOf("CSV file is empty"))
        }

        // Parse header to validate format
        val header = lines.first()
        val expectedHeaders = listOf(
            "transaction_id", "description", "user_description", "amount", "currency",
            "transaction_date", "posted_date", "account_number", "account_name",
            "credit_debit", "transaction_type", "provider_name", "merchant_name",
            "budget_category", "category_name", "user_tags", "notes", "included"
        )

        val headerParts = parseCsvLine(header)
        if (!validateHeader(headerParts, expectedHeaders)) {
            return ParseResult(
                emptyList(),
                listOf("Invalid CSV header. Expected Frollo export format with columns: ${expectedHeaders.joinToString()}")
            )
        }

        val rows = mutableListOf<CSVRow>()
        val errors = mutableListOf<String>()

        lines.drop(1).forEachIndexed { index, line ->
            try {
                val parts = parseCsvLine(line)
                // Only too few columns is rejected. Extra trailing columns are ignored.
                if (parts.size < expectedHeaders.size) {
                    errors.add("Row ${index + 2}: Insufficient columns (${parts.size}/${expectedHeaders.size})")
                    return@forEachIndexed
                }

                val row = CSVRow(
                    transactionId = parts[0].trim(),
                    description = parts[1].trim(),
                    amount = parseAmount(parts[3]),
                    transactionDate = parseDate(parts[5]),
                    postedDate = parseDateOrNull(parts[6]),
                    accountNumber = parts[7].trim(),
                    subcategoryName = parts[14].trim() // category_name
                )
                rows.add(row)
            } catch (e: Exception) {
                errors.add("Row ${index + 2}: ${e.message}")
                log.warn("Error parsing row ${index + 2}: ${e.message}")
            }
        }

        log.info("Parsed ${rows.size} rows with ${errors.size} errors")
        return ParseResult(rows, errors)
    }

    /**
     * Validates that the CSV header matches expected format.
     */
    private fun validateHeader(actualHeaders: List<String>, expectedHeaders: List<String>): Boolean {
        // Check that required columns stand where the rows are read (allow for slight variations in naming)
        val requiredColumns = listOf("transaction_id", "description", "amount",
            "transaction_date", "account_number", "category_name")

        val actualLower = actualHeaders.map { it.lowercase().trim() }
        // Each required name must appear, ignoring case, inside the header cell at its expected
        // index, so "Transaction_ID " passes. Other columns are not checked.
        return requiredColumns.all { required ->
            actualLower.getOrNull(expectedHeaders.indexOf(required))?.contains(required) == true
        }
    }

    /**
     * Parses a CSV line, handling quoted fields and doubled quotes inside them.
     */
    private fun parseCsvLine(line: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var previous: Char? = null

        // Example: a,"b,c","""" yields [a] [b,c] ["]. Fields are not trimmed here, and a trailing
        // comma adds an empty last field.
        for (char in line) {
            when {
                // a quote right after a closing quote is an escaped quote: keep it and stay in the field
                char == '"' && !inQuotes && previous == '"' -> { current.append(char); inQuotes = true }
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    parts.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
            previous = char
        }
        parts.add(current.toString())
        return parts
    }

    /**
     * Parses amount string, handling various formats and signs.
     */
    private fun parseAmount(value: String): BigDecimal {
        // "$1,234.50" becomes 1234.50 and "-$12.00" becomes -12.00. An empty value or a
        // parenthesised negative throws, which fails the row.
        val cleaned = value.trim()
            .replace("\$", "")
            .replace(",", "")
            .trim()

        // Handle negative amounts (debits) - keep the sign for proper amount calculation
        return BigDecimal(cleaned)
    }

    /**
     * Parses date string using multiple formatters.
     */
    private fun parseDate(value: String): LocalDate {
        val cleaned = value.trim()

        // Formatters are tried in list order and the first match wins. ISO_DATE also accepts a
        // trailing offset.
        for (formatter in dateFormatters) {
            try {
                return LocalDate.parse(cleaned, formatter)
            } catch (e: Exception) {
                // Try next formatter
            }
        }

        throw IllegalArgumentException("Unable to parse date: $value")
    }

    /**
     * Parses date string, returning null for empty or invalid values.
     */
    private fun parseDateOrNull(value: String): LocalDate? {
        return try {
            // An unparseable posted date becomes null instead of failing the row, unlike the
            // transaction date.
            if (value.isBlank()) null else parseDate(value)
        } catch (e: Exception) {
            null
        }
    }
}
