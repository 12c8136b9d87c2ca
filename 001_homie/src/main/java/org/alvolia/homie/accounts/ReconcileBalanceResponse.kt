/*
 * Reports a reconciliation: the known balance at a date, initial and current balances before and
 * after, the transaction sum up to that date, and the account.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate

data class ReconcileBalanceResponse(
    val accountId: Long,
    val asOfDate: LocalDate,
    val knownBalance: BigDecimal,
    val previousInitialBalance: BigDecimal,
    val newInitialBalance: BigDecimal,
    val transactionSumToDate: BigDecimal,
    val previousBalance: BigDecimal,
    val newBalance: BigDecimal,
    val account: Account
)
