package org.alvolia.homie.staging.categorization.v2

/** Critère de type "flow". */
data class FlowCriterion(
    override val type: String = "flow",
    val direction: String
) : Criterion
