/*
 * Describes why an action failed: category, code, optional message and extra details.
 */
package org.alvolia.homie.core.structural

data class ActionError(
    val type: ActionErrorType,
    val code: String,
    val message: String? = null,
    val details: Map<String, Any?> = emptyMap(),
)
