/*
 * One date test as field, op and value; value2 defaults to null.
 */
package org.alvolia.homie.staging.categorization.v2

data class DateCondition(
    val field: String,
    val op: String,
    val value: String,
    val value2: String? = null
)
