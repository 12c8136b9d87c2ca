package org.alvolia.homie.core.r2dbc.jobs.db

import java.time.Instant

import kotlinx.coroutines.flow.Flow

import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface JobRepository : CoroutineCrudRepository<JobEntity, Long> {

    /**
     * Find jobs that are due for execution.
     * Conditions: enabled = true, status in (SCHEDULED, FAILED), and (next_run_at is null or next_run_at <= :now)
     * Limit results by :limit
     */
    @Query(
        """
        SELECT *
        FROM core_job
        WHERE enabled = true
          AND status IN ('SCHEDULED', 'FAILED')
          AND (next_run_at IS NULL OR next_run_at <= :now)
        ORDER BY next_run_at ASC
        LIMIT :limit
        """
    )
    /**
     * The status literals must match the text stored for JobStatus. Rows with null next_run_at are
     * due too, but their place under ORDER BY follows the database's null ordering. A small limit
     * may leave them out.
     */
    fun findDueJobs(
        now: Instant,
        limit: Int
    ): Flow<JobEntity>

    /**
     * Update job status with optimistic check on current status.
     * Returns the number of affected rows (0 if current status does not match).
     */
    @Modifying
    @Query(
        """
        UPDATE core_job
        SET status = :newStatus, updated_at = :now, last_correlation_id = :lastCorrelationId
        WHERE id = :jobId AND status = :expectedStatus
    """)
    /**
     * Compare-and-set: a result of 1 means this caller moved the job out of expectedStatus.
     * Concurrent callers with the same expectedStatus get 0. Statuses are plain strings, so they
     * must match the stored text.
     */
    suspend fun updateJobStatus(
        jobId: Long,
        expectedStatus: String,
        newStatus: String,
        now: Instant,
        lastCorrelationId: String?
    ): Int

    /**
     * Get current status of a job by id as a String.
     */
    @Query("SELECT status FROM core_job WHERE id = :jobId")
    suspend fun getJobStatus(jobId: Long): String?
}
