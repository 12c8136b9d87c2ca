/*
 * Joins Long-keyed reads and writes of jobs with JobStore, adding a suspending lookup of a job's
 * status.
 */
package org.alvolia.homie.core.jobs

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

interface JobPort :
    ReadPort<Job, Long>,
    WritePort<Job, Long>,
    JobStore {
    suspend fun getJobStatus(jobId: Long): JobStatus?
}
