package org.alvolia.homie.staging.categorization.v3

/**
 * Date condition supporting multiple date comparisons.
 */
data class DateCriterion(
    val operator: String = "AND",

    /**
     * One or more comparisons; grouped by operator.
     */
    val conditions: List<DateCondition> = emptyList()
)
: Criterion
