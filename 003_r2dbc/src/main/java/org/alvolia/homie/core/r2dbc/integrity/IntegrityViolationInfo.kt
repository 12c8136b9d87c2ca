/*
 * Parsed parts of an integrity error; rawMessage is required and every other part is optional.
 */
package org.alvolia.homie.core.r2dbc.integrity

data class IntegrityViolationInfo(
    val type: IntegrityViolationType,
    val constraintName: String? = null,
    val columnName: String? = null,
    val value: String? = null,
    val detail: String? = null,
    val rawMessage: String
)
