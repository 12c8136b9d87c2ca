package org.alvolia.homie.staging.categorization.v3

/**
 * Amount criterion: one or more conditions combined by the operator.
 */
data class AmountCriterion(
    val operator: String = "AND",
    val conditions: List<AmountCondition> = emptyList()
) : Criterion
