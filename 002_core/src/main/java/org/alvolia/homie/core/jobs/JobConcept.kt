/*
 * Handles actions addressed to the Job concept by dispatching on the invocation's action name and
 * returning a one-element list of completion results. Create validates its input and saves a new
 * scheduled job. RunNow reschedules an existing job for the current instant. Pause and resume
 * first check the job's current status, then ask the store for a status change that names both the
 * old and the new status. All persistence goes through the injected JobPort and all timestamps
 * come from Clock.now(); validation and rule failures come back as failure results rather than
 * exceptions.
 */
package org.alvolia.homie.core.jobs

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.Concept
import org.alvolia.homie.core.structural.asSuccess
import org.alvolia.homie.core.structural.withFailure
import org.alvolia.homie.core.utils.Clock

/**
 * The store is the only state; the concept keeps nothing between calls, so every action rereads
 * the job from the store.
 */
class JobConcept(
    private val store: JobPort
) : Concept {
    override val name = "Job"

    /**
     * Action names must match exactly, including case, so 'RunNow' or 'runnow' falls into the else
     * branch and gets an UNKNOWN_JOB_ACTION business-rule failure rather than a validation
     * failure.
     */
    override suspend fun handle(invocation: ActionInvocation): List<ActionResult> {
        return when (invocation.name) {
            "create" -> handleCreate(invocation)
            "runNow" -> handleRunNow(invocation)
            "pause" -> handlePause(invocation)
            "resume" -> handleResume(invocation)
            else -> listOf(
                ActionResult(name, invocation.name, ActionType.COMPLETION, emptyMap())
                    .withFailure(
                        ActionErrorType.BUSINESS_RULE,
                        "UNKNOWN_JOB_ACTION",
                        "Unsupported job action '${invocation.name}'"
                    )
            )
        }
    }

    /**
     * Checks the trigger type and targets, fills defaults for optional inputs, saves, then reports
     * the id and status of the saved copy rather than of the local job.
     */
    private suspend fun handleCreate(invocation: ActionInvocation): List<ActionResult> {
        // Read once so the default name, nextRunAt, createdAt and updatedAt all share the same
        // instant.
        val now = Clock.now()
        val input = invocation.input
        // A string triggerType must equal an enum constant name exactly, so 'MANUAL' matches but
        // 'manual' yields INVALID_TRIGGER_TYPE. The return inside let exits handleCreate itself. A
        // missing or non-string value falls back to MANUAL.
        val triggerType = (input["triggerType"] as? String)?.let { type ->
            JobTriggerType.entries.find { it.name == type } ?: return listOf(
                ActionResult(name, "create", ActionType.COMPLETION, emptyMap())
                    .withFailure(ActionErrorType.VALIDATION, "INVALID_TRIGGER_TYPE", "Unknown trigger type '$type'.")
            )
        } ?: JobTriggerType.MANUAL
        val targetConcept = input["targetConcept"] as? String
        val targetAction = input["targetAction"] as? String
        // A non-string target counts as missing. Targets are checked only after the trigger type,
        // so a bad trigger type is reported first.
        if (targetConcept == null || targetAction == null) return listOf(
            ActionResult(name, "create", ActionType.COMPLETION, emptyMap())
                .withFailure(ActionErrorType.VALIDATION, "JOB_TARGET_REQUIRED", "Inputs 'targetConcept' and 'targetAction' are required.")
        )
        // Optional numbers accept any Number and are truncated, e.g. intervalSeconds 90.7 becomes
        // 90. When absent, maxAttempts is 3, backoffSeconds 60, enabled true and intervalSeconds
        // null. The job starts SCHEDULED with nextRunAt set to the creation instant.
        val job = Job(
            id = 0, // placeholder id, the saved job carries the real one
            name = (input["name"] as? String) ?: "job-${now.toEpochMilli()}",
            description = input["description"] as? String,
            triggerType = triggerType,
            enabled = input["enabled"] as? Boolean ?: true,
            intervalSeconds = (input["intervalSeconds"] as? Number)?.toLong(),
            targetConcept = targetConcept,
            targetAction = targetAction,
            defaultInput = input["defaultInput"] as? Map<String, Any?> ?: emptyMap(),
            maxAttempts = (input["maxAttempts"] as? Number)?.toInt() ?: 3,
            backoffSeconds = (input["backoffSeconds"] as? Number)?.toLong() ?: 60,
            status = JobStatus.SCHEDULED,
            lastRunAt = null,
            nextRunAt = now,
            createdAt = now,
            updatedAt = now
        )
        val saved = store.save(job)
        return listOf(
            ActionResult(name, "create", ActionType.COMPLETION, mapOf("jobId" to saved.id, "status" to saved.status.name))
                .asSuccess()
        )
    }

    private suspend fun handlePause(invocation: ActionInvocation): List<ActionResult> {
        // Passes only when the job exists and is RUNNING. Otherwise res holds the failure, so the
        // !! is reached only on that failure path.
        val (success, jobId, res) = checkJobStateFromInvocation(invocation, JobStatus.RUNNING)
        if(!success)
            return listOf(res!!)

        val now = Clock.now()
        // The status check above and this change are separate store calls. The change is given the
        // expected RUNNING status alongside the new PAUSED one, and a false return goes to the
        // JOB_UNDEFINED_ERROR branch. The correlation id is null when the invocation has no
        // tracker.
        val updated = store.tryUpdateStatus(
            jobId,
            JobStatus.RUNNING,
            JobStatus.PAUSED,
            now,
            invocation.tracker?.correlationId
        )

        val result = if (updated) {
            ActionResult(name, "pause", ActionType.COMPLETION, mapOf("jobId" to jobId, "status" to JobStatus.PAUSED.name))
                .asSuccess()

        } else {
            ActionResult(name, "pause", ActionType.COMPLETION, emptyMap())
                .withFailure(
                    ActionErrorType.BUSINESS_RULE,
                    "JOB_UNDEFINED_ERROR",
                    "Undefined error while pausing job with id '$jobId'"
                )
        }
        return listOf(result)
    }

    private suspend fun handleResume(invocation: ActionInvocation): List<ActionResult> {
        // Same shape as pause, but it requires PAUSED and moves the job to SCHEDULED, not back to
        // RUNNING.
        val (success, jobId, res) = checkJobStateFromInvocation(invocation, JobStatus.PAUSED)
        if(!success)
            return listOf(res!!)

        val now = Clock.now()
        val updated = store.tryUpdateStatus(
            jobId,
            JobStatus.PAUSED,
            JobStatus.SCHEDULED,
            now,
            invocation.tracker?.correlationId
        )

        val result = if (updated) {
            ActionResult(name, "resume", ActionType.COMPLETION, mapOf("jobId" to jobId, "status" to JobStatus.SCHEDULED.name))
                .asSuccess()

        } else {
            ActionResult(name, "resume", ActionType.COMPLETION, emptyMap())
                .withFailure(
                    ActionErrorType.BUSINESS_RULE,
                    "JOB_UNDEFINED_ERROR",
                    "Undefined error while resuming job with id '$jobId'"
                )
        }

        return listOf(result)
    }

    /**
     * Unlike pause and resume, runNow does no status check. Any existing job, whatever its status,
     * is written back as SCHEDULED with nextRunAt set to now, through a full update of a copied
     * record.
     */
    private suspend fun handleRunNow(invocation: ActionInvocation): List<ActionResult> {
        val now = Clock.now()
        val jobId = (invocation.input["jobId"] as? Number)?.toLong() ?: return listOf(
            ActionResult(name, "runNow", ActionType.COMPLETION, emptyMap())
                .withFailure(ActionErrorType.VALIDATION, "JOB_ID_REQUIRED", "Input 'jobId' is required.")
        )
        val existing = store.findById(jobId) ?: return listOf(
            ActionResult(name, "runNow", ActionType.COMPLETION, emptyMap())
                .withFailure(ActionErrorType.VALIDATION, "JOB_NOT_FOUND", "Job with id '$jobId' not found.")
        )
        // A null from update counts as failure. This failure result still carries jobId, unlike
        // the earlier failures in this method.
        val updated = store.update(
            existing.copy(
                status = JobStatus.SCHEDULED,
                nextRunAt = now
            )
        ) ?: return listOf(
            ActionResult(name, "runNow", ActionType.COMPLETION, mapOf("jobId" to jobId))
                .withFailure(ActionErrorType.BUSINESS_RULE, "JOB_UNDEFINED_ERROR", "Undefined error while setting job with id '$jobId' to run")
        )

        return listOf(
            ActionResult(name, "runNow", ActionType.COMPLETION, mapOf("jobId" to updated.id, "status" to JobStatus.SCHEDULED.name))
                .asSuccess()
        )
    }

    // Returns (success, jobId, failure result); jobId is 0 when the input has none
    private suspend fun checkJobStateFromInvocation(invocation: ActionInvocation, expectedStatus: JobStatus): Triple<Boolean, Long, ActionResult?>{

        // A jobId that is not a Number, such as the string '7', is treated as missing.
        val jobId = (invocation.input["jobId"] as? Number)?.toLong()

        if (jobId != null) {
            val (success, res) = checkJobState(jobId, expectedStatus)
            return Triple(success, jobId, res?.copy(name = invocation.name)) // the failure names the action asked for
        } else {
            return Triple(
                false,
                0L,
                ActionResult(name, invocation.name, ActionType.COMPLETION, emptyMap())
                    .withFailure(ActionErrorType.VALIDATION, "JOB_ID_REQUIRED", "Input 'jobId' is required.")
            )
        }
    }

    /**
     * Makes two store reads, existence and then status, and returns (true, null) only when both
     * pass.
     */
    private suspend fun checkJobState(jobId: Long, expectedJobStatus: JobStatus): Pair<Boolean, ActionResult?>{
        if(!store.existsById(jobId))
            return Pair(
                false,
                ActionResult(name, "pause", ActionType.COMPLETION, mapOf("jobId" to jobId))
                    .withFailure(ActionErrorType.VALIDATION, "JOB_NOT_FOUND", "Job with id '$jobId' not found.")
            )

        val specifiedJobStatus = this.store.getJobStatus(jobId)

        // The failure code is built from the expected status, e.g. expecting PAUSED gives
        // JOB_NOT_PAUSED. The result reports the actual status, or null when the store returns
        // none.
        if(specifiedJobStatus == null || specifiedJobStatus != expectedJobStatus)
            return Pair(
                false,
                ActionResult(name, "pause", ActionType.COMPLETION, mapOf("jobId" to jobId, "status" to specifiedJobStatus?.name))
                    .withFailure(ActionErrorType.VALIDATION, "JOB_NOT_${expectedJobStatus.name}", "Job with id '$jobId' is not ${expectedJobStatus.name}")
            )

        return Pair(true, null)
    }
}
