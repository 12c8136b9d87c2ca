/*
 * Bundles a version, a description and AccountConstraint entries in a string-keyed map.
 */
package org.alvolia.homie.staging.pairing

data class AccountConstraintsConfig(
    val version: String,
    val description: String,
    val constraints: Map<String, AccountConstraint>,
)
