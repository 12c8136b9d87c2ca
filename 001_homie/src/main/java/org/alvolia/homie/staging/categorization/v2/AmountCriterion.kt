/*
 * Criterion of type "amount" holding a list of amount conditions, with operator defaulting to
 * "AND".
 */
package org.alvolia.homie.staging.categorization.v2

data class AmountCriterion(
    override val type: String = "amount",
    val operator: String = "AND",
    val conditions: List<AmountCondition>
) : Criterion
