package org.alvolia.homie.core.jobs

import java.time.Instant

/**
 * tryUpdateStatus must be an atomic compare-and-set, because JobRunner treats false as "claimed
 * elsewhere" and skips the job.
 */
interface JobStore {

    /**
     * Save or update job.
     * Returns the saved job.
     */
    suspend fun save(job: Job): Job

    /**
     * Find up to [limit] jobs that are due to run at [now].
     */
    suspend fun findDueJobs(now: Instant, limit: Int = 50): List<Job>

    /**
     * Try to atomically update job status if current status matches.
     * Returns true if update was applied.
     */
    suspend fun tryUpdateStatus(
        jobId: Long,
        expectedStatus: JobStatus,
        newStatus: JobStatus,
        now: Instant,
        lastCorrelationId: String? = null
    ): Boolean
}
