package org.alvolia.homie.transactions

/**
 * Request to reconcile a transaction
 */
data class ReconcileTransactionRequest(
    val id: Long
)
