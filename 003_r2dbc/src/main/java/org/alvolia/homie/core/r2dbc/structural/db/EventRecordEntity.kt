package org.alvolia.homie.core.r2dbc.structural.db

import java.time.Instant
import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionStatus
import org.alvolia.homie.core.structural.ActionType
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * R2DBC entity mapping to table "core_events".
 */
@Table("core_events")
data class EventRecordEntity(
    @Id
    @Column("event_id")
    var eventId: String,

    @Column("correlation_id")
    var correlationId: String,

    @Column("parent_event_id")
    var parentEventId: String?,

    @Column("concept")
    var concept: String,

    @Column("action")
    var action: String,

    @Column("type")
    var type: ActionType,

    @Column("status")
    var status: ActionStatus,

    @Column("error_type")
    var errorType: ActionErrorType?,

    @Column("error_code")
    var errorCode: String?,

    @Column("payload")
    var payload: Map<String, Any?>,

    @Column("producer")
    var producer: String?,

    @Column("source")
    var source: String?,

    @Column("created_at")
    var createdAt: Instant
)
