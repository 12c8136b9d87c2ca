package org.alvolia.homie.core.r2dbc.jobs.db

import java.time.Instant

import kotlinx.coroutines.flow.toList

import org.alvolia.homie.core.jobs.Job
import org.alvolia.homie.core.jobs.JobPort
import org.alvolia.homie.core.jobs.JobStatus
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.springframework.stereotype.Service

@Service
class JobService(
    private val repository: JobRepository,
) : BaseCRUDService<Job, JobEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    // Everything but the identity comes from the domain object
    updateEntity = { e, d -> mapper.toEntity(d.copy(id = e.id!!)) }
), JobPort {

    override suspend fun save(job: Job): Job =
        mapper.toDomain(repository.save(mapper.toEntity(job)))

    override suspend fun findDueJobs(now: Instant, limit: Int): List<Job> =
        repository.findDueJobs(now, limit).toList().map { mapper.toDomain(it) }

    override suspend fun tryUpdateStatus(
        jobId: Long,
        expectedStatus: JobStatus,
        newStatus: JobStatus,
        now: Instant,
        lastCorrelationId: String?
    ): Boolean =
        repository.updateJobStatus(jobId, expectedStatus.name, newStatus.name, now, lastCorrelationId) > 0

    override suspend fun getJobStatus(jobId: Long): JobStatus? =
        repository.getJobStatus(jobId)?.let { JobStatus.valueOf(it) }

    companion object {

        class Mapper : org.alvolia.homie.core.r2dbc.persistence.Mapper<Job, JobEntity> {
            override fun toEntity(domain: Job): JobEntity =
                JobEntity(
                    // a new job has no id yet
                    id = if (domain.id == 0L) null else domain.id,
                    name = domain.name,
                    description = domain.description,
                    triggerType = domain.triggerType,
                    enabled = domain.enabled,
                    intervalSeconds = domain.intervalSeconds,
                    targetConcept = domain.targetConcept,
                    targetAction = domain.targetAction,
                    defaultInput = domain.defaultInput,
                    maxAttempts = domain.maxAttempts,
                    backoffSeconds = domain.backoffSeconds,
                    status = domain.status,
                    lastRunAt = domain.lastRunAt,
                    nextRunAt = domain.nextRunAt,
                    lastErrorCode = domain.lastErrorCode,
                    lastErrorMessage = domain.lastErrorMessage,
                    attempt = domain.attempt,
                    lastCorrelationId = domain.lastCorrelationId,
                    createdAt = domain.createdAt,
                    updatedAt = domain.updatedAt,
                )

            override fun toDomain(entity: JobEntity): Job =
                Job(
                    id = entity.id ?: 0L,
                    name = entity.name,
                    description = entity.description,
                    triggerType = entity.triggerType,
                    enabled = entity.enabled,
                    intervalSeconds = entity.intervalSeconds,
                    targetConcept = entity.targetConcept,
                    targetAction = entity.targetAction,
                    defaultInput = entity.defaultInput,
                    maxAttempts = entity.maxAttempts,
                    backoffSeconds = entity.backoffSeconds,
                    status = entity.status,
                    lastRunAt = entity.lastRunAt,
                    nextRunAt = entity.nextRunAt,
                    lastErrorCode = entity.lastErrorCode,
                    lastErrorMessage = entity.lastErrorMessage,
                    attempt = entity.attempt,
                    lastCorrelationId = entity.lastCorrelationId,
                    createdAt = entity.createdAt,
                    updatedAt = entity.updatedAt,
                )
        }

        private val mapper = Mapper()
    }
}
