/*
 * Converts between domain objects and persistence entities, in both directions.
 */
package org.alvolia.homie.core.r2dbc.persistence

interface Mapper<DOMAIN, ENTITY>  {
    fun toEntity(domain: DOMAIN): ENTITY
    fun toDomain(entity: ENTITY): DOMAIN
}
