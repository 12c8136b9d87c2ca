/*
 * Groups a rule's mandatory, optional and forbidden string lists with a minimum count.
 */
package org.alvolia.homie.staging.categorization

data class RuleClauses(
    val mandatory: List<String>,
    val optional: List<String>,
    val forbidden: List<String>,
    val min: Int
)
