package org.alvolia.homie.staging.categorization.v3

/**
 * Composite condition for combining multiple filter criteria.
 *
 * @property operator Logical operator (AND/OR)
 * @property criteria List of criteria to evaluate
 */
data class CompositeCondition(
    val operator: String = "AND",
    val criteria: List<Criterion> = emptyList()
)
