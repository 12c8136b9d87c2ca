/*
 * Immutable record of one account's balance, with its currency, type and display color.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class AccountBalance(
    val accountId: Long,
    val accountName: String,
    val type: String,
    val balance: BigDecimal,
    val currency: String,
    val color: String
)
