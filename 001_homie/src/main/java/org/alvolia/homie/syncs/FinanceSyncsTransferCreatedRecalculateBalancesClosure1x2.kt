package org.alvolia.homie.syncs

import org.alvolia.homie.accounts.UpdateBalanceRequest
import org.alvolia.homie.core.structural.MatchScope
import org.alvolia.homie.core.structural.SyncContext

// Recalculates the balance of the transfer's destination account and wraps it in an update request.
internal class FinanceSyncsTransferCreatedRecalculateBalancesClosure1x2(
    private val financeSyncs: FinanceSyncs
) : suspend (SyncContext, MatchScope) -> Map<String, Any> {
    override suspend fun invoke(
        syncContext: SyncContext,
        matchScope: MatchScope
    ): Map<String, Any> {
        val accountId = matchScope.out("tx", "toAccountId") as Long
        val newBalance = financeSyncs.calculateAccountBalance(accountId)
        return mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
    }
}
