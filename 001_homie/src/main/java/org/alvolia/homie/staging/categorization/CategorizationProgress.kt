/*
 * Carries one categorization progress report; only status is required, and every other field
 * defaults to null when not given.
 */
package org.alvolia.homie.staging.categorization

data class CategorizationProgress(
    val status: String,
    val currentTransaction: Long? = null,
    val description: String? = null,
    val candidates: Int? = null,
    val totalTransactions: Int? = null,
    val processedCount: Int? = null,
    val message: String? = null,
    val error: String? = null
)
