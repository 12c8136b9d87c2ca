/*
 * Holds one month's income, expense and net, identified by month, month name and year.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class MonthlyData(
    val month: String,
    val monthName: String,
    val year: Int,
    val income: BigDecimal,
    val expense: BigDecimal,
    val net: BigDecimal
)
