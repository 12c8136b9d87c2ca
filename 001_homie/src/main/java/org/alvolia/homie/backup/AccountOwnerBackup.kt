/*
 * Pairs one account id with one owner id per record.
 */
package org.alvolia.homie.backup

data class AccountOwnerBackup(
    val accountId: Long,
    val ownerId: Long
)
