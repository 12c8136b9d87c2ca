/*
 * Per-day income, expense, net and transaction count, with a running total that defaults to zero
 * when omitted.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class DailyData(
    val date: String,
    val dayOfWeek: String,
    val income: BigDecimal,
    val expense: BigDecimal,
    val net: BigDecimal,
    val transactionCount: Int,
    val runningTotal: BigDecimal = BigDecimal.ZERO
)
