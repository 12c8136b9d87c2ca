package org.alvolia.homie.staging.categorization.v3

/**
 * Custom script criterion for evaluation
 *
 * @property language Script language, "kotlin" by default
 * @property code Script code as a string
 */
data class ScriptCriterion(
    val language: String = "kotlin",
    val code: String = ""
) : Criterion
