/*
 * Runs concept actions and the synchronization rules that chain them together, on a shared bounded
 * trace of results. Each call to invoke works through a breadth-first queue: a concept handles an
 * invocation, its results are recorded into the trace, and every synchronization is re-matched
 * against the whole trace so that new matches enqueue further invocations. postExternal records an
 * outside result first and then drives the invocations it triggers through invoke. The trace and
 * the set of already-fired matches are shared by all callers and are only changed while the mutex
 * is held.
 */
package org.alvolia.homie.core.structural

import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvolia.homie.core.stream.SyncEventPublisher

class SyncEngine(
    private val concepts: Map<String, Concept>,
    private val synchronizations: List<Synchronization>,
    private val publisher: SyncEventPublisher? = null
) : SyncContext {
    private val mutex = Mutex()
    /**
     * Results are kept oldest first, and record trims them to the latest 5000. Each matching pass
     * scans the whole trace.
     */
    private val trace = ArrayDeque<ActionResult>()
    /**
     * Keyed by synchronization name. Each set holds the alias-to-result bindings that have already
     * fired, so a given combination triggers its then-actions only once, even though the trace is
     * re-matched after every step.
     */
    private val processedMatches = mutableMapOf<String, MutableSet<Map<String, ActionResult>>>()

    override suspend fun invoke(invocation: ActionInvocation): List<ActionResult> {
        val allResults = mutableListOf<ActionResult>()
        val queue = ArrayDeque<ActionInvocation>()
        val initialTracker = invocation.tracker ?: newRootTracker(
            "${invocation.concept}:${invocation.name}",
            invocation.concept
        )
        val initialInvocation = invocation.copy(tracker = initialTracker)
        queue.add(initialInvocation)

        // Invocations produced by synchronizations join the end of the queue and run in order. The
        // loop stops once a step yields no unseen match.
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val concept = concepts[current.concept] ?: error("Unknown concept '${current.concept}'")

            val rawResults = try {
                concept.handle(current)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                val parentTracker = current.tracker ?: newRootTracker(
                    "${current.concept}:${current.name}",
                    current.concept
                )
                val result = ActionResult(
                    concept = current.concept,
                    name = current.name,
                    type = ActionType.COMPLETION,
                    output = emptyMap(),
                    tracker = parentTracker
                )
                listOf(
                    result.withFailure(
                        errorType = ActionErrorType.TECHNICAL,
                        code = "UNEXPECTED_EXCEPTION",
                        message = ex.message ?: "Unexpected exception in concept '${current.concept}'",
                        details = mapOf(
                            "exceptionType" to ex::class.qualifiedName,
                            "action" to current.name
                        )
                    )
                )
            }

            val parentTracker = current.tracker ?: newRootTracker(
                "${current.concept}:${current.name}",
                current.concept
            )
            // A result that carries no tracker becomes a child event of the invocation's tracker,
            // so everything it triggers stays linked to that invocation.
            val normalizedResults = rawResults.map { result ->
                result.copy(
                    tracker = result.tracker ?: parentTracker.childEvent(
                        producer = current.concept,
                        source = "${current.concept}:${current.name}"
                    )
                )
            }

            allResults.addAll(normalizedResults)

            // Recording and matching share one lock section, which keeps the trace and
            // processedMatches consistent. The lock is released before the next concept runs, so
            // concurrent callers may interleave their steps.
            val newInvocations = mutex.withLock {
                normalizedResults.forEach { record(it) }
                runSynchronizationsLocked()
            }
            queue.addAll(newInvocations)
        }

        return allResults
    }

    suspend fun postExternal(result: ActionResult) {
        val normalizedResult = if (result.tracker == null) {
            result.copy(
                tracker = newRootTracker("external", "SyncEngine")
            )
        } else {
            result
        }

        val initialInvocations = mutex.withLock {
            record(normalizedResult)
            runSynchronizationsLocked()
        }

        // These invocations run only after the lock is released, because invoke takes the same
        // Mutex and a Mutex is not reentrant.
        val queue = ArrayDeque(initialInvocations)
        while (queue.isNotEmpty()) {
            val pending = queue.removeFirst()
            invoke(pending)
        }
    }

    private fun record(result: ActionResult) {
        trace.addLast(result)
        // Keep only the most recent results in the trace
        if (trace.size > 5000) {
            val evicted = trace.removeFirst()
            // A match holding an evicted result can never come again: forget it with the result
            processedMatches.values.forEach { matches -> matches.removeAll { match -> match.values.any { it === evicted } } }
        }
        // Publishing happens while the caller still holds the mutex, so results go out in the
        // order they were recorded.
        publisher?.publish(result)
    }

    /**
     * The caller must hold the mutex, because this reads and mutates the trace and
     * processedMatches.
     */
    private suspend fun runSynchronizationsLocked(): List<ActionInvocation> {
        val newInvocations = mutableListOf<ActionInvocation>()
        for (sync in synchronizations) {
            val existing = processedMatches.getOrPut(sync.name) { mutableSetOf() }
            val matches = matchSync(sync, trace)
            for (match in matches) {
                // add returns false for a binding already fired, which is what keeps a match from
                // firing again on later passes.
                if (existing.add(match)) {
                    val scope = MatchScope(match)
                        for (actionTemplate in sync.thenActions) {
                            val args = actionTemplate.args(this, scope)
                            // All then-actions of a match inherit the tracker of the result bound
                            // to the first when-pattern's alias. A new root tracker is used when
                            // that result has none.
                            val parentResult = sync.whenPatterns.firstOrNull()
                                ?.alias
                                ?.let { alias -> scope.result(alias) }
                            val parentTracker = parentResult?.tracker ?: newRootTracker(
                                "${actionTemplate.concept}:${actionTemplate.action}",
                                actionTemplate.concept
                            )
                            newInvocations.add(
                                ActionInvocation(
                                    concept = actionTemplate.concept,
                                    name = actionTemplate.action,
                                    input = args,
                                    tracker = parentTracker
                                )
                            )
                        }
                }
            }
        }
        return newInvocations
    }

    /**
     * Returns every way of choosing one trace result per alias. For example, with three candidates
     * for one alias and two for another, it returns six matches; if any alias has no candidate, it
     * returns none.
     */
    private fun matchSync(sync: Synchronization, trace: ArrayDeque<ActionResult>): List<Map<String, ActionResult>> {
        val results = mutableListOf<Map<String, ActionResult>>()
        val candidatesByAlias = sync.whenPatterns.associate { pattern ->
            pattern.alias to trace.filter { result ->
                result.concept == pattern.concept &&
                        result.name == pattern.action &&
                        pattern.condition(result)
            }
        }

        // Enumerates every combination of candidates, one per alias
        fun backtrack(
            idx: Int,
            current: MutableMap<String, ActionResult>
        ) {
            // With no when-patterns, this is reached immediately and yields one empty match.
            if (idx == sync.whenPatterns.size) {
                results.add(current.toMap())
                return
            }

            val pattern = sync.whenPatterns[idx]
            val candidates = candidatesByAlias[pattern.alias].orEmpty()
            for (candidate in candidates) {
                current[pattern.alias] = candidate
                backtrack(idx + 1, current)
            }
            // The alias is removed only after all its candidates have been tried, so the map the
            // caller resumes with no longer binds this level.
            current.remove(pattern.alias)
        }

        backtrack(0, mutableMapOf())
        return results
    }
}
