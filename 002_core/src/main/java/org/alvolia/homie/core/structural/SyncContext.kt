package org.alvolia.homie.core.structural

/**
 * Context interface for invoking downstream actions in synchronizations.
 */
interface SyncContext {
    /**
     * The result is a list, so callers must handle zero or several entries.
     */
    suspend fun invoke(invocation: ActionInvocation): List<ActionResult>
}
