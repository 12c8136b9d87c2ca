/*
 * Holds one action's outcome; its status and error fields live in meta under string keys that the
 * extension functions read and write.
 */
package org.alvolia.homie.core.structural

data class ActionResult(
    val concept: String,
    val name: String,
    val type: ActionType,
    val output: Map<String, Any?> = emptyMap(),
    val tracker: Tracker? = null,
    val meta: Map<String, Any?> = emptyMap()
)
