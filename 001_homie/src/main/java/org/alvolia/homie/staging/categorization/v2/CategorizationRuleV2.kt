/*
 * Holds one categorization rule's subcategory, type, conditions and confidence as an immutable
 * value.
 */
package org.alvolia.homie.staging.categorization.v2

/**
 * Callers may omit priority, enabled and metadata, which default to 100, true and null.
 */
data class CategorizationRuleV2(
    val id: String,
    val subcategory: String,
    val type: String,
    val priority: Int = 100,
    val conditions: Conditions,
    val confidence: Double,
    val enabled: Boolean = true,
    val metadata: Metadata? = null
)
