package org.alvolia.homie.staging.categorization.v3

/**
 * Criterion linked to a set of composite conditions
 *
 * @property required Whether the linked conditions must match
 * @property conditions Conditions of the link
 */
data class LinkedCriterion(
    val required: Boolean = true,
    val conditions: CompositeCondition = CompositeCondition()
) : Criterion
