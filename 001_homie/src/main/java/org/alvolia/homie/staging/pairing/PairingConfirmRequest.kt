/*
 * Carries a left and a right id, matching the fields of a pairing candidate.
 */
package org.alvolia.homie.staging.pairing

data class PairingConfirmRequest(
    val leftId: Long,
    val rightId: Long,
)
