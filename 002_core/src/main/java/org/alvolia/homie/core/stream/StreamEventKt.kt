@file:JvmName("StreamEventKt")

package org.alvolia.homie.core.stream

import java.time.Instant

import org.alvolia.homie.core.structural.ActionResult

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
