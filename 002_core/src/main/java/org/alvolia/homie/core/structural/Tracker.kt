/*
 * Builds ids that link events into chains: a root tracker starts a chain, and each child keeps its
 * correlation id, takes a fresh event id and points back to its parent.
 */
package org.alvolia.homie.core.structural

import java.time.Instant
import java.util.UUID

data class Tracker(
    val correlationId: String,
    val eventId: String,
    val parentEventId: String? = null,
    val producer: String? = null,
    val source: String? = null,
    val createdAt: Instant = Instant.now()
)

private fun newId(): String = UUID.randomUUID().toString()

fun newRootTracker(
    source: String? = null,
    producer: String? = null
): Tracker {
    /**
     * One fresh id fills both fields, so a root has equal ids and a null parent.
     */
    val id = newId()
    return Tracker(
        correlationId = id,
        eventId = id,
        parentEventId = null,
        producer = producer,
        source = source
    )
}

/**
 * Inside copy, eventId still reads the parent's value, and createdAt is inherited rather than
 * reset.
 */
fun Tracker.childEvent(
    producer: String? = this.producer,
    source: String? = this.source
): Tracker =
    copy(
        eventId = newId(),
        parentEventId = eventId,
        producer = producer,
        source = source
    )
