package org.alvolia.homie.core.r2dbc.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import org.springframework.data.repository.kotlin.CoroutineCrudRepository

interface ReadEntityService<D, E : Any, ID : Any> {
    val repo: CoroutineCrudRepository<E, ID>
    val mapper: Mapper<D, E>

    /**
     * Collects the whole result into memory before returning.
     */
    suspend fun findAll(): List<D> =
        repo.findAll().map { mapper.toDomain(it) }.toList()

    /**
     * Mapping runs lazily as the caller collects the flow.
     */
    fun findAllAsFlow(): Flow<D> =
        repo.findAll().map { mapper.toDomain(it) }

    /**
     * A missing id yields null without calling the mapper.
     */
    suspend fun findById(id: ID): D? =
        repo.findById(id)?.let { mapper.toDomain(it) }

    suspend fun existsById(id: ID): Boolean =
        repo.existsById(id)

    suspend fun findByIds(ids: Iterable<ID>): List<D> =
        repo.findAllById(ids)
            .map { mapper.toDomain(it) }
            .toList()

    suspend fun count(): Long =
        repo.count()

}
