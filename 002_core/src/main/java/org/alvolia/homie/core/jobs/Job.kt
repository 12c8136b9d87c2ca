package org.alvolia.homie.core.jobs

import java.time.Instant

/**
 * Represents a scheduled job configuration stored in persistence.
 */
data class Job(
    val id: Long = 0,
    val name: String,
    val description: String? = null,
    val triggerType: JobTriggerType,
    val enabled: Boolean = true,
    val intervalSeconds: Long? = null,
    val targetConcept: String,
    val targetAction: String,
    val defaultInput: Map<String, Any?> = emptyMap(),
    val maxAttempts: Int = 3,
    val backoffSeconds: Long = 60,
    val status: JobStatus = JobStatus.SCHEDULED,
    val lastRunAt: Instant? = null,
    val nextRunAt: Instant? = null,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val attempt: Int = 0,
    val lastCorrelationId: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant
)
