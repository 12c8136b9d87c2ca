package org.alvolia.homie.core.jobs

import java.time.Instant
import java.util.UUID
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.SyncEngine
import org.alvolia.homie.core.structural.errorOrNull
import org.alvolia.homie.core.structural.isFailure
import org.alvolia.homie.core.structural.newRootTracker
import org.slf4j.LoggerFactory

/**
 * JobRunner — Scheduler/Executor for Homie's job engine.
 *
 * - Finds due jobs via [JobStore.findDueJobs]
 * - Executes each via SyncEngine.invoke(ActionInvocation)
 * - Updates job status/nextRunAt/lastCorrelationId
 * - Enforces backoff/retry with maxAttempts
 */
class JobRunner(
    private val store: JobStore,
    private val syncEngine: SyncEngine,
    private val nowProvider: () -> Instant = { Instant.now() }
) {

    private val logger = LoggerFactory.getLogger(JobRunner::class.java)

    /**
     * Run all due jobs up to [maxJobs] in this tick.
     */
    suspend fun runDueJobs(maxJobs: Int = 20) {
        // One timestamp is taken per tick, so every job in this batch records the tick start as
        // lastRunAt and bases its next run on it, however long earlier jobs took.
        val now = nowProvider()
        val dueJobs = store.findDueJobs(now, maxJobs)

        logger.debug(
            "JobRunner.runDueJobs now={} maxJobs={} found={}",
            now,
            maxJobs,
            dueJobs.size
        )

        for (job in dueJobs) {
            logger.debug(
                "JobRunner: attempting job id={} name={} status={}",
                job.id,
                job.name,
                job.status
            )
            // Jobs run one after another; each invocation is awaited before the next job is tried.
            runSingleJob(job, now)
        }
    }

    /**
     * Execute a single job. Handles locking, invocation, and state updates.
     */
    private suspend fun runSingleJob(job: Job, now: Instant) {
        val jobId = job.id
        // 1) Attempt to lock job: CAS update status -> RUNNING from SCHEDULED/FAILED
        val lockedOk = if (job.status == JobStatus.SCHEDULED || job.status == JobStatus.FAILED) {
            // Compare-and-set against the status read by findDueJobs. If another runner has
            // changed it since, this returns false and the job is skipped, so a claimed job is not
            // run twice.
            store.tryUpdateStatus(
                jobId = jobId,
                expectedStatus = job.status,
                newStatus = JobStatus.RUNNING,
                now = now,
                lastCorrelationId = null
            )
        } else {
            // RUNNING, SUCCEEDED, PAUSED and CANCELLED jobs are never started from here.
            false
        }

        logger.debug(
            "JobRunner.runSingleJob jobId={} initialStatus={} canRun={}",
            jobId,
            job.status,
            lockedOk
        )

        if (!lockedOk) {
            // Job is not runnable or the status update was not applied
            return
        }

        // 2) Create a new correlation ID for this run
        val correlationId = UUID.randomUUID().toString()

        // 3) Build Tracker for this run
        val tracker = newRootTracker(
            source = "Job:${job.id}:${job.targetConcept}:${job.targetAction}",
            producer = "JobRunner"
        ).copy(
            correlationId = correlationId
        )

        // Every run uses the job's defaultInput; nothing from earlier runs is passed in.
        val invocation = ActionInvocation(
            concept = job.targetConcept,
            name = job.targetAction,
            input = job.defaultInput,
            tracker = tracker
        )

        // 4) Execute via SyncEngine
        val results = try {
            syncEngine.invoke(invocation)
        } catch (e: Exception) {
            // Engine-level failure (not one of the action results)
            handleEngineFailure(job, now, correlationId, e)
            return
        }

        // 5) Interpret results and update job state
        handleResults(job, now, correlationId, results)
    }

    private suspend fun handleEngineFailure(
        job: Job,
        now: Instant,
        correlationId: String,
        ex: Exception
    ) {
        // An engine exception uses up an attempt just like a failing action result. The message
        // may be null.
        val updated = job.copy(
            status = computeNextStatusOnFailure(job),
            lastRunAt = now,
            nextRunAt = computeNextRunAtOnFailure(job, now),
            lastErrorCode = "ENGINE_FAILURE",
            lastErrorMessage = ex.message,
            attempt = job.attempt + 1,
            lastCorrelationId = correlationId,
            updatedAt = now
        )
        store.save(updated)
    }

    private suspend fun handleResults(
        job: Job,
        now: Instant,
        correlationId: String,
        results: List<ActionResult>
    ) {
        // Determine overall success vs. failure by looking at ActionResults.
        val anyFailure = results.any { it.isFailure() }

        // An empty result list counts as success. Only non-MANUAL jobs with an interval go back to
        // SCHEDULED; all others end as SUCCEEDED.
        if (!anyFailure) {
            // SUCCESS (a job with an interval is scheduled again for its next run)
            val updated = job.copy(
                status = if (job.triggerType != JobTriggerType.MANUAL && job.intervalSeconds != null) JobStatus.SCHEDULED else JobStatus.SUCCEEDED,
                lastRunAt = now,
                nextRunAt = computeNextRunAtOnSuccess(job, now),
                lastErrorCode = null,
                lastErrorMessage = null,
                attempt = 0,
                lastCorrelationId = correlationId,
                updatedAt = now
            )
            store.save(updated)
            return
        }

        // FAILURE
        val firstError = results.firstOrNull { it.isFailure() }?.errorOrNull()

        // Only the first failing result's code and message are kept; both are null if it carries
        // no error.
        val updated = job.copy(
            status = computeNextStatusOnFailure(job),
            lastRunAt = now,
            nextRunAt = computeNextRunAtOnFailure(job, now),
            lastErrorCode = firstError?.code,
            lastErrorMessage = firstError?.message,
            attempt = job.attempt + 1,
            lastCorrelationId = correlationId,
            updatedAt = now
        )
        store.save(updated)
    }

    // With attempt=2 and maxAttempts=3, nextAttempt is 3, so the job is FAILED. This test matches
    // computeNextRunAtOnFailure, so FAILED always comes with a null nextRunAt.
    private fun computeNextStatusOnFailure(job: Job): JobStatus {
        val nextAttempt = job.attempt + 1
        return if (nextAttempt >= job.maxAttempts) {
            JobStatus.FAILED
        } else {
            JobStatus.SCHEDULED
        }
    }

    private fun computeNextRunAtOnFailure(job: Job, now: Instant): Instant? {
        val nextAttempt = job.attempt + 1
        return if (nextAttempt >= job.maxAttempts) {
            // No more retries → no next run
            null
        } else {
            // With attempt=0, maxAttempts=3 and backoffSeconds=30, the retry is due at now+30s.
            now.plusSeconds(job.backoffSeconds)
        }
    }

    private fun computeNextRunAtOnSuccess(job: Job, now: Instant): Instant? {
        return when (job.triggerType) {
            JobTriggerType.MANUAL -> null // one-off; stays SUCCEEDED
            else -> {
                if (job.intervalSeconds != null) {
                    // The interval counts from this tick's start, not from the previous nextRunAt.
                    now.plusSeconds(job.intervalSeconds)
                } else {
                    // No interval means one-off
                    job.nextRunAt // may be null already
                }
            }
        }
    }
}
