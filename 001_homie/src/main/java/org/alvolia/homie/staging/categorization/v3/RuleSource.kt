package org.alvolia.homie.staging.categorization.v3

/**
 * Origin of the rule
 */
enum class RuleSource {
    /** User manually created the rule */
    USER_CREATED,

    /** LLM generated */
    LLM_GENERATED,

    /** LLM generated and auto-approved */
    LLM_AUTO_APPROVED,

    /** Migrated from v2 */
    MIGRATED_FROM_V2
}
