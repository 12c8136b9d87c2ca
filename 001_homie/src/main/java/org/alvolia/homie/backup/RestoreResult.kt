package org.alvolia.homie.backup

/**
 * Result of restore operation.
 */
data class RestoreResult(
    val success: Boolean,
    val message: String,
    val restoredCounts: Map<String, Int>,
    val errors: List<String>
)
