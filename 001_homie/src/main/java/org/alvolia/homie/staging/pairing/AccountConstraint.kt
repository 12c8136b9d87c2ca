/*
 * Data holder pairing an account name with the names it may receive from.
 */
package org.alvolia.homie.staging.pairing

data class AccountConstraint(
    val name: String,
    val canReceiveFrom: List<String>,
)
