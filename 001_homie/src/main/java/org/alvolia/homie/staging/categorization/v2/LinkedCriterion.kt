package org.alvolia.homie.staging.categorization.v2

/** Critère de type "linked". */
data class LinkedCriterion(
    override val type: String = "linked",
    val required: Boolean = true,
    val conditions: Conditions
) : Criterion
