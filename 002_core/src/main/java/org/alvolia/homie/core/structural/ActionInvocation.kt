package org.alvolia.homie.core.structural

/**
 * Transport-facing invocation DTO.
 */
data class ActionInvocation(
    val concept: String,
    val name: String,
    val input: Map<String, Any?> = emptyMap(),
    val tracker: Tracker? = null,
)
