package org.alvolia.homie.core.stream

import java.time.Instant

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionStatus
import org.alvolia.homie.core.structural.ActionType

/**
 * One action result as stored in the event log.
 */
data class EventRecord(
    val eventId: String,
    val correlationId: String,
    val parentEventId: String?,
    val concept: String,
    val action: String,
    val type: ActionType,
    val status: ActionStatus,
    val errorType: ActionErrorType?,
    val errorCode: String?,
    val payload: Map<String, Any?>,
    val producer: String?,
    val source: String?,
    val createdAt: Instant
)
