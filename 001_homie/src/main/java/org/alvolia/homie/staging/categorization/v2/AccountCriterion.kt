/*
 * Account criterion whose type defaults to "account" and operator to "AND"; values and pattern may
 * both be null.
 */
package org.alvolia.homie.staging.categorization.v2

data class AccountCriterion(
    override val type: String = "account",
    val operator: String = "AND",
    val mode: String,
    val values: List<String>? = null,
    val pattern: String? = null
) : Criterion
