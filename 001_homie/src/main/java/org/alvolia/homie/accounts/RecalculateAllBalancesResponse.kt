package org.alvolia.homie.accounts

/**
 * Response containing results from recalculating all accounts.
 */
data class RecalculateAllBalancesResponse(
    val accountsUpdated: Int,
    val results: List<RecalculateBalanceResponse>
)
