/*
 * Holds one weekday's total and average, identified by both number and name.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class DayOfWeekData(
    val dayNumber: Int,
    val dayName: String,
    val total: BigDecimal,
    val average: BigDecimal
)
