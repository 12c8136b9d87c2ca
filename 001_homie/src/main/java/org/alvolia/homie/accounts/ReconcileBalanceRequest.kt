/*
 * Pairs an account id with a typed as-of date and known balance.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate

data class ReconcileBalanceRequest(
    val accountId: Long,
    val asOfDate: LocalDate,
    val knownBalance: BigDecimal
)
