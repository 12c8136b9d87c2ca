/*
 * Runs SyncEngine over three concepts: one that sums or divides a request, one that records
 * values, and one that always throws. The single synchronization invokes the recorder with the
 * created entity whenever the calculator's create succeeds. The tests check that invoke returns
 * the trigger's result before the sync's under one correlation id, and that bad input and
 * exceptions become failed results with fixed codes.
 */
package org.alvolia.homie.core.structural

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncEngineTest {

    data class Add(val a: Int, val b: Int)

    class Calculator : CrudConcept<Add, Add, Long, Int>("Calc", Add::class, Add::class, Long::class) {
        init {
            registerCreate { req -> req.a + req.b }
            // Dividing by zero fails the require, which the engine reports as a VALIDATION failure
            // coded INVALID_ARGUMENT in phase processing:update; the create handler has no such
            // check.
            registerUpdate { req -> require(req.b != 0) { "b must not be zero" }; req.a / req.b }
        }
    }

    class Audit : BaseConcept("Audit") {
        /**
         * JUnit makes a fresh test instance for each test by default, so this list starts empty in
         * every test, which the failure test relies on.
         */
        val seen = mutableListOf<Any?>()

        init {
            onAction<Int>("record", "value") { inv, value ->
                seen += value
                success(inv, mapOf("recorded" to value))
            }
        }
    }

    class Exploding : Concept {
        override val name = "Boom"
        /**
         * error throws an IllegalStateException, which the engine reports as UNEXPECTED_EXCEPTION
         * with the message kept.
         */
        override suspend fun handle(invocation: ActionInvocation): List<ActionResult> = error("kaboom")
    }

    private val audit = Audit()
    private val engine = SyncEngine(
        concepts = listOf(Calculator(), audit, Exploding()).associateBy { it.name },
        synchronizations = listOf(
            sync("AuditSums") {
                // The label c names this completion so the invocation below can read its entity;
                // failed creates do not match, so they never reach the recorder.
                whenCompletion("Calc", "create", "c") { it.isSuccess() }
                thenInvoke("Audit", "record") { _, scope -> mapOf("value" to scope.out("c", "entity")) }
            }
        )
    )

    private fun invoke(concept: String, action: String, input: Map<String, Any?>) =
        runBlocking { engine.invoke(ActionInvocation(concept, action, input)) }

    @Test
    fun `an action's completion fires a sync whose result is returned too`() {
        val results = invoke("Calc", "create", mapOf("request" to Add(2, 3)))

        assertEquals(listOf("Calc:create", "Audit:record"), results.map { "${it.concept}:${it.name}" })
        assertEquals(5, results[0].output["entity"])
        assertEquals(mapOf("recorded" to 5), results[1].output)
        assertEquals(listOf<Any?>(5), audit.seen)
        assertEquals(results[0].tracker!!.correlationId, results[1].tracker!!.correlationId)
    }

    @Test
    fun `unknown actions, missing and mistyped requests fail without firing syncs`() {
        val unknown = invoke("Calc", "explode", mapOf("request" to Add(1, 1))).single()
        assertEquals("UNKNOWN_ACTION", unknown.errorOrNull()?.code)

        val missing = invoke("Calc", "create", emptyMap()).single()
        assertEquals("MISSING_REQUEST_BODY", missing.errorOrNull()?.code)

        val mistyped = invoke("Calc", "create", mapOf("request" to "2+3")).single()
        assertTrue(mistyped.isFailure())
        assertEquals(ActionErrorType.VALIDATION, mistyped.errorOrNull()?.type)
        assertEquals("INVALID_REQUEST_TYPE", mistyped.errorOrNull()?.code)
        assertTrue(audit.seen.isEmpty())
    }

    @Test
    fun `exceptions inside a concept become failed results`() {
        val invalid = invoke("Calc", "update", mapOf("request" to Add(1, 0))).single()
        assertEquals(ActionErrorType.VALIDATION, invalid.errorOrNull()?.type)
        assertEquals("INVALID_ARGUMENT", invalid.errorOrNull()?.code)
        assertEquals("processing:update", invalid.output["errorPhase"])

        val thrown = invoke("Boom", "anything", emptyMap()).single()
        assertEquals(ActionStatus.FAILED, thrown.status())
        assertEquals("UNEXPECTED_EXCEPTION", thrown.errorOrNull()?.code)
        assertEquals("kaboom", thrown.errorOrNull()?.message)
    }
}
