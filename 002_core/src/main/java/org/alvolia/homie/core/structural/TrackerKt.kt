@file:JvmName("TrackerKt")

package org.alvolia.homie.core.structural

import java.util.UUID

private fun newId(): String = UUID.randomUUID().toString()

fun newRootTracker(
    source: String? = null,
    producer: String? = null
): Tracker {
    val id = newId()
    return Tracker(
        correlationId = id,
        eventId = id,
        parentEventId = null,
        producer = producer,
        source = source
    )
}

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
