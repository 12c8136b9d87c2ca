/*
 * How a job gets started; a successful MANUAL job is never rescheduled.
 */
package org.alvolia.homie.core.jobs

enum class JobTriggerType { MANUAL, SCHEDULED, EVENT_DRIVEN }
