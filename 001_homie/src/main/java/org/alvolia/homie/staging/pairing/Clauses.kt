/*
 * Holds three string lists and an integer min, with no logic attached.
 */
package org.alvolia.homie.staging.pairing

data class Clauses(
    val mandatory: List<String>,
    val optional: List<String>,
    val forbidden: List<String>,
    val min: Int,
)
