package org.alvolia.homie.core.persistence

/**
 * Core write contract of a persistence port. [update] returns null when nothing with the domain's id exists.
 */
interface WritePort<D, ID> {
    suspend fun create(d: D): D
    suspend fun update(d: D): D?
    suspend fun deleteById(id: ID)
}
