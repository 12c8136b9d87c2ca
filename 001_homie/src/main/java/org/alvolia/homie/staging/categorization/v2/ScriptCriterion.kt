package org.alvolia.homie.staging.categorization.v2

/** Critère de type "script". */
data class ScriptCriterion(
    override val type: String = "script",
    val language: String,
    val code: String
) : Criterion
