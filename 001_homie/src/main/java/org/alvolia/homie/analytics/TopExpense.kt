/*
 * One transaction row with amount, date as text and account name; subcategoryName may be null.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class TopExpense(
    val transactionId: Long,
    val description: String,
    val amount: BigDecimal,
    val date: String,
    val subcategoryName: String?,
    val accountName: String
)
