package org.alvolia.homie.staging.categorization.v3

/**
 * Debit / credit flow condition.
 */
data class FlowCriterion(
    val direction: String = "BOTH"
)
: Criterion
