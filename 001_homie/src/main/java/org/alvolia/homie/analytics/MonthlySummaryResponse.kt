/*
 * Holds MonthlyData rows with BigDecimal income and expense totals and averages, plus a net total.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class MonthlySummaryResponse(
    val data: List<MonthlyData>,
    val totalIncome: BigDecimal,
    val totalExpense: BigDecimal,
    val totalNet: BigDecimal,
    val averageIncome: BigDecimal,
    val averageExpense: BigDecimal
)
