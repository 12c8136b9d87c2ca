/*
 * Holds an as-of date as plain text plus a known balance.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal

data class ReconcileBalanceApiRequest(
    val asOfDate: String,
    val knownBalance: BigDecimal
)
