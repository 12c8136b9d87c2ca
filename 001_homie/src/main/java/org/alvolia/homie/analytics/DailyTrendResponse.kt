/*
 * Bundles a list of daily entries with overall income and expense totals.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class DailyTrendResponse(
    val data: List<DailyData>,
    val totalIncome: BigDecimal,
    val totalExpense: BigDecimal
)
