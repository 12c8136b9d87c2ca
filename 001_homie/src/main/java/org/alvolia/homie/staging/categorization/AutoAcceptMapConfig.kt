package org.alvolia.homie.staging.categorization

/**
 * Configuration for auto-accept merchant mappings
 */
data class AutoAcceptMapConfig(
    val version: String = "1.0",
    val description: String = "Auto-accept merchant categorization map",
    val caseSensitive: Boolean = false,
    val matchMode: String = "contains",
    val mappings: Map<String, String> = emptyMap(),
    val statistics: Map<String, UsageStats> = emptyMap()
)
