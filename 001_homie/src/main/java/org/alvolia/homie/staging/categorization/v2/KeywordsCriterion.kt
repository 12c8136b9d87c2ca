package org.alvolia.homie.staging.categorization.v2

/** Critère de type "keywords". */
data class KeywordsCriterion(
    override val type: String = "keywords",
    val operator: String = "AND",
    val mode: String,
    val values: List<String>,
    val caseInsensitive: Boolean = true
) : Criterion
