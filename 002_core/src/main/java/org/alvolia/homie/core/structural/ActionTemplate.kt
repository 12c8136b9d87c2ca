/*
 * Pairs a concept and action name with a suspending function that builds argument maps from a
 * SyncContext and MatchScope.
 */
package org.alvolia.homie.core.structural

data class ActionTemplate(
    val concept: String,
    val action: String,
    val args: suspend (SyncContext, MatchScope) -> Map<String, Any?>
)
