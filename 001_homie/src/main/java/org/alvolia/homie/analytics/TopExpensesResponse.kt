/*
 * Wraps a list of TopExpense entries in one response object.
 */
package org.alvolia.homie.analytics

data class TopExpensesResponse(
    val expenses: List<TopExpense>
)
