/*
 * Persists buckets through the shared CRUD base class, which receives the repository, the mapper,
 * an id accessor and a merge function. It also adds a raw SQL insert that keeps an id chosen by
 * the caller.
 */
package org.alvolia.homie.buckets.db

import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.buckets.Bucket
import org.alvolia.homie.buckets.BucketPort
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service

@Service
class BucketService(
    repository: BucketRepository,
    mapper: BucketMapper,
    private val databaseClient: DatabaseClient,
) : BaseCRUDService<Bucket, BucketEntity, Long>(
        repository = repository,
        mapper = mapper,
        fnId = { it.id },
        updateEntity = { entity, domain ->
            entity.copy(
                name = domain.name,
                description = domain.description,
                color = domain.color,
                icon = domain.icon,
                displayOrder = domain.displayOrder,
                isActive = domain.isActive,
            )
        },
    ),
    BucketPort {
    // Inserts the bucket with its given id instead of letting the database assign one.
    override suspend fun restoreWithId(bucket: Bucket): Bucket {
        // Writes through DatabaseClient, because a repository save with a non-null id would be an
        // update of an existing row. awaitSingle suspends until the insert completes.
        databaseClient
            .sql(
                """
            INSERT INTO buckets (id, name, description, color, icon, display_order, is_active)
            VALUES (:id, :name, :description, :color, :icon, :displayOrder, :isActive)
        """,
            ).bind("id", bucket.id)
            .bind("name", bucket.name)
            .bind("description", bucket.description)
            .bind("color", bucket.color)
            .bind("icon", bucket.icon)
            .bind("displayOrder", bucket.displayOrder)
            .bind("isActive", bucket.isActive)
            .fetch()
            .rowsUpdated()
            .awaitSingle()
        // Returns the input unchanged; the rows-updated count is used only to wait for completion.
        return bucket
    }
}
