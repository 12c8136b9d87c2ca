package org.alvolia.homie.core.structural

/**
 * Pattern matching for Sync.when-clauses.
 */
data class EventPattern(
    val concept: String,
    val action: String,
    val alias: String,
    val condition: (ActionResult) -> Boolean = { true }
)
