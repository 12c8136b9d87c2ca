package org.alvolia.homie.staging.pairing

/**
 * An ACCOUNT rule with null accountTo can never match.
 */
data class PairingRule(
    val id: String,
    val subcategory: String,
    val type: RuleType,
    val accountFrom: String,
    val accountTo: String? = null, // Required for ACCOUNT rules, optional for REGEX
    val clauses: Clauses? = null
)
