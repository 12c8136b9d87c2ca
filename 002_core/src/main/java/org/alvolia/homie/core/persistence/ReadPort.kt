package org.alvolia.homie.core.persistence

/**
 * Core read contract of a persistence port.
 */
interface ReadPort<D, ID> {
    suspend fun findAll(): List<D>
    suspend fun findById(id: ID): D?
    suspend fun existsById(id: ID): Boolean
}
