/*
 * Job lifecycle states; the runner claims only SCHEDULED or FAILED jobs, moving them to RUNNING.
 */
package org.alvolia.homie.core.jobs

enum class JobStatus { SCHEDULED, RUNNING, SUCCEEDED, FAILED, PAUSED, CANCELLED }
