/*
 * Maps one row of the core_job table for Spring Data R2DBC. A row holds the job's trigger
 * settings, the concept and action it targets with their default input, and its retry limits. It
 * also holds the state of its runs: status, last and next run times, last error, attempt count and
 * correlation id.
 */
package org.alvolia.homie.core.r2dbc.jobs.db

import java.time.Instant

import org.alvolia.homie.core.jobs.JobStatus
import org.alvolia.homie.core.jobs.JobTriggerType
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id marks a new entity, so saving it inserts a row. A null nextRunAt makes the job due at
 * once in findDueJobs, as long as it is enabled and its status is SCHEDULED or FAILED. createdAt
 * and updatedAt take Instant.now() each time an object is built without them.
 */
@Table("core_job")
class JobEntity(
    @Id
    @Column("id")
    val id: Long? = null,

    @Column("name")
    val name: String,

    @Column("description")
    val description: String? = null,

    @Column("trigger_type")
    val triggerType: JobTriggerType,

    @Column("enabled")
    val enabled: Boolean = true,

    @Column("interval_seconds")
    val intervalSeconds: Long? = null,

    @Column("target_concept")
    val targetConcept: String,

    @Column("target_action")
    val targetAction: String,

    @Column("default_input")
    val defaultInput: Map<String, Any?> = HashMap(),

    @Column("max_attempts")
    val maxAttempts: Int = 3,

    @Column("backoff_seconds")
    val backoffSeconds: Long = 60L,

    @Column("status")
    val status: JobStatus,

    @Column("last_run_at")
    val lastRunAt: Instant? = null,

    @Column("next_run_at")
    val nextRunAt: Instant? = null,

    @Column("last_error_code")
    val lastErrorCode: String? = null,

    @Column("last_error_message")
    val lastErrorMessage: String? = null,

    @Column("attempt")
    val attempt: Int = 0,

    @Column("last_correlation_id")
    val lastCorrelationId: String? = null,

    @Column("created_at")
    val createdAt: Instant = Instant.now(),

    @Column("updated_at")
    val updatedAt: Instant = Instant.now()
)
