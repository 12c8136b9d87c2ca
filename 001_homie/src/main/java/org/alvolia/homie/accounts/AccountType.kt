package org.alvolia.homie.accounts

/**
 * Record type for account classification.
 */
enum class AccountType {
    /**
     * Declaration order sets each constant's ordinal and its compareTo ordering.
     */
    EVERYDAY,
    SAVINGS,
    TRANSIT,
    SECURITIES,
    INVESTMENTS,
    PROJECTS,
    OTHER,
}
