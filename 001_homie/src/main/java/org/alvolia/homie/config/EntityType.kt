/*
 * Lists the managed tables, each with its id sequence (null for core events) and a readable label,
 * plus which other tables hold rows that depend on it.
 */
package org.alvolia.homie.config

enum class EntityType(
    val tableName: String,
    val sequenceName: String?,
    val displayName: String
) {
    TRANSACTIONS("transactions", "transactions_id_seq", "Transactions"),
    STAGING_TRANSACTIONS("staging_transaction", "staging_transaction_id_seq", "Staging Transactions"),
    ACCOUNTS("accounts", "accounts_id_seq", "Accounts"),
    SUBCATEGORIES("subcategories", "subcategories_id_seq", "Subcategories"),
    CATEGORIES("categories", "categories_id_seq", "Categories"),
    BUCKETS("buckets", "buckets_id_seq", "Buckets"),
    OWNERS("owners", "owners_id_seq", "Owners"),
    CORE_EVENTS("core_events", null, "Core Events");

    /**
     * This is rebuilt on every access. BUCKETS lists categories, subcategories and transactions,
     * covering the whole chain beneath it, and unmatched types get an empty list.
     */
    val dependents: List<EntityType> get() {
        return when (this) {
            ACCOUNTS -> listOf(TRANSACTIONS)
            SUBCATEGORIES -> listOf(TRANSACTIONS)
            CATEGORIES -> listOf(SUBCATEGORIES, TRANSACTIONS)
            BUCKETS -> listOf(CATEGORIES, SUBCATEGORIES, TRANSACTIONS)
            else -> emptyList()
        }
    }
}
