package org.alvolia.homie.staging.categorization.v3

import java.time.Instant

/**
 * Complete categorization rule.
 */
data class CategorizationRuleV3(
    val id: String,
    val name: String,
    val subcategory: String,
    val priority: Int = 100,
    val confidence: Double = 0.8,
    val type: String = "pattern",
    val conditions: CompositeCondition,
    val description: String? = null,
    val source: RuleSource = RuleSource.USER_CREATED,
    val status: RuleStatus = RuleStatus.ACTIVE,
    val metadata: RuleMetadata = RuleMetadata(),
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
    val approvedAt: Instant? = null,
    val approvedBy: String? = null
)
