package org.alvolia.homie.staging.categorization.v3

/**
 * Categorization rules configuration.
 *
 * @property version Version of the ruleset
 * @property description A description of the categorization rules
 * @property rules List of rules for categorizing staged transactions
 * @property metadata Additional metadata
 */
data class CategorizationRulesV3Config(
    val version: String,
    val description: String,
    val rules: List<CategorizationRuleV3>,
    val metadata: ConfigMetadata = ConfigMetadata()
)
