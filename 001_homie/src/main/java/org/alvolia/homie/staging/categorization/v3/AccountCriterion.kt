package org.alvolia.homie.staging.categorization.v3

/**
 * Account criterion: matches by mode against the listed values or a pattern.
 */
data class AccountCriterion(
    val mode: String = "EXACT",
    val values: List<String>? = null,
    val pattern: String? = null
) : Criterion
