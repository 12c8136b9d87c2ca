/*
 * Pairs an operator string with a list of polymorphic criteria.
 */
package org.alvolia.homie.staging.categorization.v2

data class Conditions(
    val operator: String,
    val criteria: List<Criterion>
)
