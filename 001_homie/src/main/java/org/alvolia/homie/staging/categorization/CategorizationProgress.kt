package org.alvolia.homie.staging.categorization

data class CategorizationProgress(
    val type: String,
    val transactionId: Long? = null,
    val transactionDescription: String? = null,
    val candidatesGenerated: Int? = null,
    val totalTransactions: Int? = null,
    val processedTransactions: Int? = null,
    val message: String? = null,
    val error: String? = null
)
