package org.alvolia.homie.staging.categorization.v2

/**
 * Critère de type "date".
 */
data class DateCriterion(
    override val type: String = "date",
    val operator: String = "AND",
    val conditions: List<DateCondition>
) : Criterion
