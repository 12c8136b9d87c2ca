/*
 * Feeds CSVParser.parse one newline-joined text made of the shared bank header plus rows, then
 * checks the parsed rows and the per-row error list it returns.
 */
package org.alvolia.homie.staging

import java.math.BigDecimal
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CSVParserTest {
    private val header = org.alvolia.homie.ApiTestBase.BANK_CSV_HEADER

    /**
     * Builds an 18-column bank row whose description is DESC plus the id and whose fifteenth
     * column, Groceries, comes back as subcategoryName; a caller passes an amount already quoted
     * when it holds a comma.
     */
    private fun row(id: String, amount: String, txDate: String, posted: String) =
        "$id,DESC $id,,$amount,AUD,$txDate,$posted,111111,Everyday,debit,purchase,Bank,,,Groceries,,,true"

    @Test
    fun `amounts keep their sign and lose currency symbols and thousands separators`() {
        // The second amount is quoted so its thousands comma is not a column break; BigDecimal
        // equality also checks scale, so 1050.00 must keep both decimals.
        val rows = CSVParser.parse(listOf(header, row("A", "-45.20", "2026-11-02", "2026-11-03"), row("B", "\"$1,050.00\"", "2026-11-02", "")).joinToString("\n")).rows
        assertEquals(listOf(BigDecimal("-45.20"), BigDecimal("1050.00")), rows.map { it.amount })
        assertEquals("Groceries", rows[0].subcategoryName)
    }

    @Test
    fun `dates are read as ISO or day-first, and an empty posted date stays empty`() {
        val rows = CSVParser.parse(listOf(header, row("A", "1", "2026-11-02", "06/11/2026"), row("B", "1", "07/11/2026", "")).joinToString("\n")).rows
        assertEquals(listOf(LocalDate.of(2026, 11, 2), LocalDate.of(2026, 11, 7)), rows.map { it.transactionDate })
        assertEquals(LocalDate.of(2026, 11, 6), rows[0].postedDate)
        assertNull(rows[1].postedDate)
    }

    @Test
    fun `bad rows are reported and a foreign header is refused`() {
        val result = CSVParser.parse(listOf(header, row("A", "abc", "2026-11-02", ""), row("B", "1", "yesterday", ""), "C,short").joinToString("\n"))
        assertTrue(result.rows.isEmpty())
        // The header counts as Row 1, so the text amount, the word date and the two-column row are
        // reported as Rows 2 to 4, and none of them is kept.
        assertEquals(listOf("Row 2", "Row 3", "Row 4"), result.errors.map { it.substringBefore(":") })

        val foreign = CSVParser.parse("date,amount,memo\n2026-11-02,1,x")
        assertTrue(foreign.rows.isEmpty() && foreign.errors.single().startsWith("Invalid CSV header"))
    }
}
