/*
 * Generic CRUD service that fits a coroutine repository and a mapper to the EntityService and
 * ReadEntityService contracts.
 */
package org.alvolia.homie.core.r2dbc.persistence

import org.springframework.data.repository.kotlin.CoroutineCrudRepository

/**
 * fnId takes the id from a domain object. updateEntity merges a domain object into an existing
 * entity and returns the result.
 */
open class BaseCRUDService<D, E : Any, ID : Any>(
    repository: CoroutineCrudRepository<E, ID>,
    override val mapper: Mapper<D, E>,
    val fnId: (domain: D) -> ID,
    val updateEntity: (entity: E, domain: D) -> E
) : EntityService<D, E, ID>, ReadEntityService<D, E, ID> {
    override val repo = repository
    override fun retrieveId(domain: D): ID = fnId(domain)
    override fun applyUpdate(entity: E, domain: D): E = updateEntity(entity, domain)
}
