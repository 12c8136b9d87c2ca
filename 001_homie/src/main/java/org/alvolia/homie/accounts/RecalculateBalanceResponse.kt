/*
 * Carries an account's balance before and after recalculation, the transaction sum, and the
 * account itself.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal

data class RecalculateBalanceResponse(
    val accountId: Long,
    val previousBalance: BigDecimal,
    val newBalance: BigDecimal,
    val transactionSum: BigDecimal,
    val account: Account
)
