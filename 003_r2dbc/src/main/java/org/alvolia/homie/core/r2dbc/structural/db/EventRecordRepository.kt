/*
 * Gives coroutine access to the core_events table: lookup of all events in one correlation, plus
 * an insert-or-overwrite by event id.
 */
package org.alvolia.homie.core.r2dbc.structural.db

import kotlinx.coroutines.flow.Flow
import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface EventRecordRepository : CoroutineCrudRepository<EventRecordEntity, String> {
    /**
     * A derived query with no ORDER BY, so rows come back in whatever order the database chooses;
     * it runs only when the Flow is collected.
     */
    fun findByCorrelationId(correlationId: String): Flow<EventRecordEntity>

    /**
     * Inherited save() treats an entity with a non-null id as existing and issues an UPDATE, so
     * this explicit statement is how new events get inserted. ON CONFLICT is PostgreSQL syntax,
     * and a repeated event_id overwrites every column, created_at included.
     */
    @Modifying
    @Query(
        """
    INSERT INTO core_events (
        event_id, correlation_id, parent_event_id, concept, action, type, status,
        error_type, error_code, payload, producer, source, created_at
    ) VALUES (
        :#{#entity.eventId}, :#{#entity.correlationId}, :#{#entity.parentEventId},
        :#{#entity.concept}, :#{#entity.action}, :#{#entity.type}, :#{#entity.status},
        :#{#entity.errorType}, :#{#entity.errorCode}, :#{#entity.payload},
        :#{#entity.producer}, :#{#entity.source}, :#{#entity.createdAt}
    )
    ON CONFLICT (event_id) DO UPDATE SET
        correlation_id = EXCLUDED.correlation_id, parent_event_id = EXCLUDED.parent_event_id, concept = EXCLUDED.concept,
        action = EXCLUDED.action, type = EXCLUDED.type, status = EXCLUDED.status, error_type = EXCLUDED.error_type,
        error_code = EXCLUDED.error_code, payload = EXCLUDED.payload, producer = EXCLUDED.producer,
        source = EXCLUDED.source, created_at = EXCLUDED.created_at
"""
    )
    suspend fun upsert(@Param("entity") entity: EventRecordEntity)
}
