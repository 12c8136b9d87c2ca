package org.alvolia.homie.core.r2dbc.persistence

import org.springframework.data.repository.kotlin.CoroutineCrudRepository

interface EntityService<D, E : Any, ID : Any> {
    val repo: CoroutineCrudRepository<E, ID>
    val mapper: Mapper<D, E>

    fun retrieveId(domain: D): ID
    fun applyUpdate(entity: E, domain: D): E

    suspend fun create(d: D): D =
        mapper.toDomain(repo.save(mapper.toEntity(d)))

    suspend fun update(d: D): D? {
        val existing = repo.findById(retrieveId(d)) ?: return null
        return mapper.toDomain(repo.save(applyUpdate(existing, d)))
    }

    suspend fun deleteById(id: ID) {
        repo.deleteById(id)
    }
}
