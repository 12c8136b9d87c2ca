/*
 * Turns an ActionResult into a StreamEvent that carries its concept, name, type, tracker
 * correlation id and both maps, with a sequence and timestamp supplied by the caller.
 */
package org.alvolia.homie.core.stream

import java.time.Instant

import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType

/**
 * Transport-agnostic event object built from an action result.
 */
data class StreamEvent(
    val version: Int = 1,
    val concept: String,
    val action: String,
    val type: ActionType,
    val timestamp: Instant,
    val sequence: Long,
    val correlationId: String? = null,
    val jobId: String? = null,
    val uiChannel: String? = null,
    val status: String? = null,
    val output: Map<String, Any?> = emptyMap(),
    val meta: Map<String, Any?> = emptyMap(),
)

/**
 * jobId checks output before meta and stringifies any value, while status checks meta before
 * output and is dropped unless it is a String; for example, meta status 5 with output status
 * "done" gives null.
 */
fun ActionResult.toStreamEvent(sequence: Long, timestamp: Instant = Instant.now()): StreamEvent =
    StreamEvent(
        version = 1,
        concept = concept,
        action = name,
        type = type,
        timestamp = timestamp,
        sequence = sequence,
        correlationId = tracker?.correlationId,
        jobId = (output["jobId"] ?: meta["jobId"])?.toString(),
        uiChannel = meta["uiChannel"] as? String,
        status = (meta["status"] ?: output["status"]) as? String,
        output = output,
        meta = meta,
    )
