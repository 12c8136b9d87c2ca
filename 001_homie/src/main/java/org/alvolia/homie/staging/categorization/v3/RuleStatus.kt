package org.alvolia.homie.staging.categorization.v3

/**
 * Rule lifecycle status
 */
enum class RuleStatus {
    /** Proposed, awaiting approval */
    SUGGESTED,

    /** Approved */
    APPROVED,

    /** Currently active */
    ACTIVE,

    /** Disabled */
    DISABLED,

    /** Archived */
    ARCHIVED
}
