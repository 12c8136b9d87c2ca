/*
 * Pairs a list of per-account balances with one total balance figure.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class AccountBalancesResponse(
    val accounts: List<AccountBalance>,
    val totalBalance: BigDecimal
)
