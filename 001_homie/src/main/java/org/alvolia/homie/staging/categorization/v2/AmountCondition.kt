/*
 * One amount test: an operator string, a value and an optional second value.
 */
package org.alvolia.homie.staging.categorization.v2

data class AmountCondition(
    val op: String,
    val value: Double,
    val value2: Double? = null
)
