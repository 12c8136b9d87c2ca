/*
 * Carries income, expense and net amounts alongside a savings rate and an expense-to-income ratio
 * as doubles.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class IncomeVsExpenseRatioResponse(
    val totalIncome: BigDecimal,
    val totalExpense: BigDecimal,
    val net: BigDecimal,
    val savingsRate: Double,
    val expenseToIncomeRatio: Double
)
