/*
 * Versioned, described list of pairing rules, filled from JSON by the service.
 */
package org.alvolia.homie.staging.pairing

data class PairingRulesConfig(
    val version: String,
    val description: String,
    val rules: List<PairingRule>
)
