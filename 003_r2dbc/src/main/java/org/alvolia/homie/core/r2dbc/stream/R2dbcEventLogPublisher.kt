/*
 * Turns each action result into an event record and writes it to the record port in the
 * background, so publish returns before storage finishes. The result's tracker supplies the
 * identifiers, producer, source and timestamp. Status and error fields come from the result, and
 * the payload holds the output plus optional meta.
 */
package org.alvolia.homie.core.r2dbc.stream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.alvolia.homie.core.stream.EventRecord
import org.alvolia.homie.core.stream.SyncEventPublisher
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.errorOrNull
import org.alvolia.homie.core.structural.status

class R2dbcEventLogPublisher(
    private val sink: R2dbcEventRecordPort,
    /** true => store output and meta in payload; false => store output only */
    private val includeMetaInPayload: Boolean = false
) : SyncEventPublisher {

    /**
     * SupervisorJob keeps one failed write from cancelling the scope and the writes launched after
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun publish(result: ActionResult) {
        // Publishing without a tracker throws IllegalStateException at once, before any write is
        // launched.
        val tracker = result.tracker ?: error("ActionResult.tracker must not be null when publishing events")
        val status = result.status()
        val error = result.errorOrNull()

        val payload = buildPayload(result, includeMetaInPayload)
        val record = EventRecord(
            eventId         = tracker.eventId,
            correlationId   = tracker.correlationId,
            parentEventId   = tracker.parentEventId,
            concept         = result.concept,
            action          = result.name,
            type            = result.type,
            status          = status,
            errorType       = error?.type,
            errorCode       = error?.code,
            payload         = payload,
            producer        = tracker.producer,
            source          = tracker.source,
            createdAt       = tracker.createdAt
        )

        // Upsert failures are caught and printed, not rethrown, so the caller never learns that a
        // write failed.
        scope.launch {
            try {
                sink.upsert(record)
            } catch (e: Exception) {
                println("Failed to publish event: ${e.message}")
            }
        }
    }

    /**
     * The payload always has an output key, even when the output is null; meta is added only on
     * request.
     */
    private fun buildPayload(result: ActionResult, includeMeta: Boolean): Map<String, Any?> =
        mutableMapOf<String, Any?>(
            "output"  to result.output,
        ).apply {
            if (includeMeta) put("meta", result.meta)
        }
}
