package org.alvolia.homie.accounts

/**
 * Request to delete an account.
 */
data class DeleteAccountRequest(
    val id: Long
)
