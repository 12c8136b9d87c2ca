package org.alvolia.homie.staging.categorization.v3

/**
 * Keyword matching criteria
 *
 * @property mode Matching mode, "ANY" by default
 * @property values List of keywords to search for
 * @property caseInsensitive Whether to ignore case when matching
 */
data class KeywordsCriterion(
    val mode: String = "ANY",
    val values: List<String> = emptyList(),
    val caseInsensitive: Boolean = true
) : Criterion
