/*
 * Wraps a single id that names the transaction to delete.
 */
package org.alvolia.homie.transactions

data class DeleteTransactionRequest(
    val id: Long
)
