/*
 * Repository contract that adds lookup, existence checks and deletes by name, with each query
 * derived from the method name.
 */
package org.alvolia.homie.core.r2dbc.persistence

import kotlinx.coroutines.flow.Flow

import org.springframework.data.repository.NoRepositoryBean
import org.springframework.data.repository.kotlin.CoroutineCrudRepository

/**
 * Spring creates no bean for this generic interface; it creates beans only for concrete
 * subinterfaces.
 */
@NoRepositoryBean
interface NamedRepository<ENTITY : Any, ID : Any>: CoroutineCrudRepository<ENTITY, ID> {
    /**
     * Returns null when no row has that name.
     */
    suspend fun findByName(name: String): ENTITY?
    fun findByNameIn(names: Iterable<String>): Flow<ENTITY>
    suspend fun existsByName(name: String): Boolean
    suspend fun deleteByName(name: String)
    suspend fun deleteAllByNameIn(names: Iterable<String>)
}
