/*
 * Names the categorization strategies; fromString matches names case-insensitively and falls back
 * to RULES_WITH_LLM_FALLBACK for unknown input.
 */
package org.alvolia.homie.staging.categorization

enum class CategorizationStrategy {
    RULES_ONLY,
    RULES_WITH_LLM_FALLBACK,
    FULL_LLM_WORKFLOW;

    companion object {
        fun fromString(value: String): CategorizationStrategy {
            return entries.find { it.name.equals(value, ignoreCase = true) } ?: RULES_WITH_LLM_FALLBACK
        }
    }
}
