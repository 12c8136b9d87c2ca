/*
 * Provides subcategory persistence on top of a generic reactive CRUD base, which is told how to
 * read an id and which fields an update copies onto the stored entity. It also implements
 * SubcategoryPort: category lookups stream repository rows mapped to the domain type, and restore
 * inserts a row with a caller-chosen id through raw SQL.
 */
package org.alvolia.homie.subcategories.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.alvolia.homie.subcategories.Subcategory
import org.alvolia.homie.subcategories.SubcategoryPort
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service

/**
 * The update lambda copies the editable fields from the incoming subcategory onto the loaded
 * entity with copy, so the entity's id and any unlisted fields keep their stored values.
 */
@Service
class SubcategoryService(
    private val repository: SubcategoryRepository,
    mapper: SubcategoryMapper,
    private val databaseClient: DatabaseClient
) : BaseCRUDService<Subcategory, SubcategoryEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    updateEntity = { exists, subcategory ->
        exists.copy(
            categoryId = subcategory.categoryId,
            name = subcategory.name,
            description = subcategory.description,
            color = subcategory.color,
            icon = subcategory.icon,
            displayOrder = subcategory.displayOrder,
            isActive = subcategory.isActive
        )
    }
), SubcategoryPort {
    // Each entity is mapped to the domain type as the returned flow is collected.
    override suspend fun findByCategoryId(categoryId: Long): Flow<Subcategory> =
        repository.findByCategoryId(categoryId).map { mapper.toDomain(it) }

    // Samostatná metoda pro explicitní specifikaci ID při restore
    override suspend fun restoreWithId(subcategory: Subcategory): Subcategory {
        // Naming the id column writes the caller's id rather than leaving it to generation.
        val sql = """
            INSERT INTO subcategories (id, category_id, name, description, color, icon, display_order, is_active)
            VALUES (:id, :categoryId, :name, :description, :color, :icon, :displayOrder, :isActive)
        """

        // The row count is awaited only to run the statement; the input object is returned
        // unchanged, not a row read back from the database.
        return databaseClient.sql(sql)
            .bind("id", subcategory.id)
            .bind("categoryId", subcategory.categoryId)
            .bind("name", subcategory.name)
            .bind("description", subcategory.description)
            .bind("color", subcategory.color)
            .bind("icon", subcategory.icon)
            .bind("displayOrder", subcategory.displayOrder)
            .bind("isActive", subcategory.isActive)
            .fetch()
            .rowsUpdated()
            .awaitSingle()
            .let { subcategory }
    }
}
