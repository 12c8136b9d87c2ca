/*
 * Persists event records through a Spring service that converts between the EventRecord domain
 * type and EventRecordEntity. Generic CRUD comes from BaseCRUDService, which is given the shared
 * mapper, the eventId as key and a merge function for updates. Correlation lookups and upserts go
 * straight to the repository and use the same mapper on the way in or out.
 */
package org.alvolia.homie.core.r2dbc.structural.db

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.alvolia.homie.core.r2dbc.stream.R2dbcEventRecordPort
import org.alvolia.homie.core.stream.EventRecord
import org.springframework.stereotype.Service

@Service
class EventRecordService(
    private val repository: EventRecordRepository
) : BaseCRUDService<EventRecord, EventRecordEntity, String>(
    repository = repository,
    mapper = mapper,
    fnId = { domain -> domain.eventId },
    // Identity fields come from the stored entity, everything else from the domain object
    updateEntity = { entity, domain ->
        EventRecordEntity(
            eventId = entity.eventId,
            correlationId = entity.correlationId,
            parentEventId = entity.parentEventId,
            concept = domain.concept,
            action = domain.action,
            type = domain.type,
            status = domain.status,
            errorType = domain.errorType,
            errorCode = domain.errorCode,
            payload = domain.payload,
            producer = domain.producer,
            source = domain.source,
            createdAt = domain.createdAt
        )
    }
), R2dbcEventRecordPort {

    companion object {
        /**
         * A single Mapper instance held in the companion, so it already exists when it is passed
         * to the superclass constructor and is shared with this class's own methods.
         */
        internal val mapper = Mapper()

        class Mapper : org.alvolia.homie.core.r2dbc.persistence.Mapper<EventRecord, EventRecordEntity> {
            override fun toEntity(domain: EventRecord) = domain.run {
                EventRecordEntity(
                    eventId = eventId,
                    correlationId = correlationId,
                    parentEventId = parentEventId,
                    concept = concept,
                    action = action,
                    type = type,
                    status = status,
                    errorType = errorType,
                    errorCode = errorCode,
                    payload = payload,
                    producer = producer,
                    source = source,
                    createdAt = createdAt
                )
            }

            override fun toDomain(entity: EventRecordEntity) = entity.run {
                EventRecord(
                    eventId = eventId,
                    correlationId = correlationId,
                    parentEventId = parentEventId,
                    concept = concept,
                    action = action,
                    type = type,
                    status = status,
                    errorType = errorType,
                    errorCode = errorCode,
                    payload = payload,
                    producer = producer,
                    source = source,
                    createdAt = createdAt
                )
            }
        }
    }

    suspend fun findByCorrelationId(
        correlationId: String,
        limit: Int
    ): List<EventRecord> {
        // Flow.take stops collecting after limit rows, before mapping, so 10 matching rows with
        // limit 3 give 3 records. It requires a positive count: zero or negative throws
        // IllegalArgumentException.
        return repository.findByCorrelationId(correlationId).take(limit).toList()
            .map { mapper.toDomain(it) }
    }

    // Maps the whole record, identity fields included, and bypasses the updateEntity merge.
    override suspend fun upsert(eventRecord: EventRecord) {
        repository.upsert(mapper.toEntity(eventRecord))
    }
}
