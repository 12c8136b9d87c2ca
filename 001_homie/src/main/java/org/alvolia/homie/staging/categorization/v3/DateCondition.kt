package org.alvolia.homie.staging.categorization.v3

/** A single date comparison, with an optional second value. */
data class DateCondition(
    val op: String = "=",
    val field: String = "transactionDate",
    val value: String = "",
    val value2: String? = null
)
