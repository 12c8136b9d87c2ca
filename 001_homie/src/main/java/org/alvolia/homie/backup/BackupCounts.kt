package org.alvolia.homie.backup

/**
 * Count of each entity type in the database.
 */
data class BackupCounts(
    val owners: Int,
    val buckets: Int,
    val categories: Int,
    val subcategories: Int,
    val accounts: Int,
    val accountOwners: Int,
    val transactions: Int
)
