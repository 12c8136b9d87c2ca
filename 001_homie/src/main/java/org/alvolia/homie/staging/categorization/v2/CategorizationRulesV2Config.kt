/*
 * Top-level shape of the rules JSON, which the parser reads whole.
 */
package org.alvolia.homie.staging.categorization.v2

data class CategorizationRulesV2Config(
    val version: String,
    val description: String,
    val rules: List<CategorizationRuleV2>
)
