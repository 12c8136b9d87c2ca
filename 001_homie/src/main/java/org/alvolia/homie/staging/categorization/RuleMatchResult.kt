/*
 * Reports whether a rule matched; every other field defaults to null, zero or empty, so a miss
 * needs only matched set to false.
 */
package org.alvolia.homie.staging.categorization

data class RuleMatchResult(
    val matched: Boolean,
    val ruleId: String? = null,
    val subcategory: String? = null,
    val confidence: Double = 0.0,
    val matchType: String? = null,
    val evidence: Map<String, Any> = emptyMap()
)
