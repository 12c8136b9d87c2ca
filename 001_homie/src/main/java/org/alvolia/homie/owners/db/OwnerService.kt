/*
 * Manages owners through BaseCRUDService, which gets an id getter and a copy step that moves name,
 * color and active flag onto a stored entity while keeping its id. restoreWithId instead inserts
 * through raw SQL.
 */
package org.alvolia.homie.owners.db

import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.alvolia.homie.owners.Owner
import org.alvolia.homie.owners.OwnerPort
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service

/**
 * Service implementation for managing owners.
 */
@Service
class OwnerService(
    repository: OwnerRepository,
    mapper: OwnerMapper,
    private val databaseClient: DatabaseClient
) : BaseCRUDService<Owner, OwnerEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { owner -> owner.id },
    updateEntity = { entity, owner ->
        entity.copy(
            name = owner.name,
            color = owner.color,
            isActive = owner.isActive
        )
    }
), OwnerPort {

    override suspend fun restoreWithId(owner: Owner): Owner {
        // Binds the owner's id directly rather than going through the mapper, which would turn an
        // id of 0 into null.
        databaseClient.sql(
            """
            INSERT INTO owners (id, name, color, is_active)
            VALUES (:id, :name, :color, :isActive)
        """
        )
            .bind("id", owner.id)
            .bind("name", owner.name)
            .bind("color", owner.color)
            .bind("isActive", owner.isActive)
            .fetch()
            .rowsUpdated()
            .awaitSingle()

        // Returns the input as given; the row count is awaited only so that errors surface.
        return owner
    }
}
