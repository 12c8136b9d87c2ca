/*
 * Persists categories through a reactive repository, using the generic CRUD base for standard
 * operations and supplying only how a stored entity is refreshed from a domain value. The update
 * lambda copies each editable field onto the existing entity, so its id stays as it was. Bucket
 * lookups stream entities from the repository and convert each to the domain type as the flow is
 * collected. Restoring skips the repository and writes SQL directly through the database client so
 * the supplied id is kept.
 */
package org.alvolia.homie.categories.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.categories.Category
import org.alvolia.homie.categories.CategoryPort
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service

@Service
class CategoryService(
    private val repository: CategoryRepository,
    mapper: CategoryMapper,
    private val databaseClient: DatabaseClient
) : BaseCRUDService<Category, CategoryEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    updateEntity = { entity, domain ->
        entity.copy(
            bucketId = domain.bucketId,
            name = domain.name,
            description = domain.description,
            color = domain.color,
            icon = domain.icon,
            displayOrder = domain.displayOrder,
            isActive = domain.isActive
        )
    }
), CategoryPort {

    override suspend fun findByBucketId(bucketId: Long): Flow<Category> {
        return repository.findByBucketId(bucketId)
            .map { mapper.toDomain(it) }
    }

    // Inserts the category with its existing id instead of letting the sequence assign one
    override suspend fun restoreWithId(category: Category): Category {
        // awaitSingle suspends until the rows-updated count arrives, so the insert has run before
        // this method returns; the count itself is discarded.
        databaseClient.sql("""
            INSERT INTO categories (id, bucket_id, name, description, color, icon, display_order, is_active)
            VALUES (:id, :bucketId, :name, :description, :color, :icon, :displayOrder, :isActive)
        """)
            .bind("id", category.id)
            .bind("bucketId", category.bucketId)
            .bind("name", category.name)
            .bind("description", category.description)
            .bind("color", category.color)
            .bind("icon", category.icon)
            .bind("displayOrder", category.displayOrder)
            .bind("isActive", category.isActive)
            .fetch()
            .rowsUpdated()
            .awaitSingle()
        // The argument comes back unchanged, because its id was supplied rather than generated.
        return category
    }
}
