/*
 * Wraps a list of DayOfWeekData rows in one response object.
 */
package org.alvolia.homie.analytics

data class SpendingByDayOfWeekResponse(
    val data: List<DayOfWeekData>
)
