package org.alvolia.homie.core.structural

/**
 * Named receiver of action invocations. BaseConcept copies the name into every result it builds.
 */
interface Concept {
    val name: String

    /**
     * Handles an action invocation and returns its results (0..n).
     */
    suspend fun handle(invocation: ActionInvocation): List<ActionResult>
}
