package org.alvolia.homie.staging.categorization.v3

/**
 * A single amount condition.
 */
data class AmountCondition(
    val op: String = "=",
    val value: Double = 0.0,
    val value2: Double? = null
)
