/*
 * Wraps a SyncEngine so that invoke returns results instead of throwing: any Exception becomes one
 * failed COMPLETION result.
 */
package org.alvolia.homie.core.structural

class APISyncEngine(
    private val engine: SyncEngine,
) {
    suspend fun invoke(invocation: ActionInvocation): List<ActionResult> {
        return try {
            engine.invoke(invocation)
        } catch (ex: Exception) {
            // Reuses the invocation's tracker so the failure stays correlated; otherwise it starts
            // a root tracker named after the concept and action.
            val tracker = invocation.tracker
                ?: newRootTracker(
                    source = "api:${invocation.concept}:${invocation.name}",
                    producer = "SafeSyncEngineFacade",
                )
            val base = ActionResult(
                concept = invocation.concept,
                name = invocation.name,
                type = ActionType.COMPLETION,
                output = emptyMap(),
                tracker = tracker,
            )

            // The failure is TECHNICAL with code ENGINE_FAILURE; a null exception message falls
            // back to a fixed text.
            listOf(
                base.withFailure(
                    errorType = ActionErrorType.TECHNICAL,
                    code = "ENGINE_FAILURE",
                    message = ex.message ?: "Unexpected engine failure",
                    details = mapOf("exceptionType" to ex::class.qualifiedName),
                )
            )
        }
    }
}
