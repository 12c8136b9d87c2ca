package org.alvolia.homie.accounts

/**
 * Wrapper for an exported account.
 */
data class AccountCsvRecord(
    val id: String,
    val name: String,
    val accountNumber: String,
    val provider: String,
    val type: String,
    val allowBudget: Boolean,
    val allowSummary: Boolean,
    val ownerId: String?,
    val ownerName: String,
)
