/*
 * Converts between the Owner domain model and its OwnerEntity row, with a domain id of 0 meaning
 * the owner has no stored id yet.
 */
package org.alvolia.homie.owners.db

import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.alvolia.homie.owners.Owner
import org.springframework.stereotype.Component

/**
 * Mapper between Owner domain model and OwnerEntity.
 */
@Component
class OwnerMapper : Mapper<Owner, OwnerEntity> {
    override fun toEntity(domain: Owner): OwnerEntity {
        // An id of 0 becomes null, so the entity is treated as new; any other id is kept.
        return OwnerEntity(
            id = if (domain.id == 0L) null else domain.id,
            name = domain.name,
            color = domain.color,
            isActive = domain.isActive
        )
    }

    override fun toDomain(entity: OwnerEntity): Owner {
        // A null entity id maps back to 0.
        return Owner(
            id = entity.id ?: 0L,
            name = entity.name,
            color = entity.color,
            isActive = entity.isActive
        )
    }
}
