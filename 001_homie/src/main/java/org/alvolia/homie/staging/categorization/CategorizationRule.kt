/*
 * Describes one categorization rule: id, subcategory, type and confidence must be given, while the
 * other fields default to null.
 */
package org.alvolia.homie.staging.categorization

data class CategorizationRule(
    val id: String,
    val subcategory: String,
    val type: String,
    val clauses: RuleClauses? = null,
    val account: String? = null,
    val linkedAccount: String? = null,
    val flow: String? = null,
    val confidence: Double
)
