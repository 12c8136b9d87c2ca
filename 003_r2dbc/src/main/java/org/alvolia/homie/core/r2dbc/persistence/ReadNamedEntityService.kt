/*
 * Adds name-based reads on top of entity reads, mapping each repository entity to its domain form.
 */
package org.alvolia.homie.core.r2dbc.persistence

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

interface ReadNamedEntityService<D, E : Any, ID : Any> : ReadEntityService<D, E, ID> {
    override val repo:  NamedRepository<E, ID>
    suspend fun findByName(name: String) = repo.findByName(name)?.let { mapper.toDomain(it) }
    /**
     * Collects the whole flow into a list, so no matching names gives an empty list.
     */
    suspend fun findByNameIn(names: Iterable<String>) = repo.findByNameIn(names).map { mapper.toDomain(it) }.toList()
    suspend fun existsByName(name: String) = repo.existsByName(name)
}
