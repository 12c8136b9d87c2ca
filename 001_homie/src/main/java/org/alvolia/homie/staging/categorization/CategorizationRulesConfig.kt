/*
 * Bundles a version, a description and three separate lists of CategorizationRule; no field has a
 * default value.
 */
package org.alvolia.homie.staging.categorization

data class CategorizationRulesConfig(
    val version: String,
    val description: String,
    val listRules: List<CategorizationRule>,
    val regexRules: List<CategorizationRule>,
    val accountRules: List<CategorizationRule>
)
