package org.alvolia.homie.core.structural

import java.time.Instant

data class Tracker(
    val correlationId: String,
    val eventId: String,
    val parentEventId: String? = null,
    val producer: String? = null,
    val source: String? = null,
    val createdAt: Instant = Instant.now()
)
