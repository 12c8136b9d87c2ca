/*
 * Converts between the Bucket domain object and its table row, translating the domain's 0 id to
 * the entity's null id and back, so unsaved buckets reach the repository as new rows.
 */
package org.alvolia.homie.buckets.db

import org.alvolia.homie.buckets.Bucket
import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.springframework.stereotype.Component

@Component
class BucketMapper : Mapper<Bucket, BucketEntity> {
    override fun toEntity(domain: Bucket): BucketEntity =
        BucketEntity(
            id = if (domain.id == 0L) null else domain.id,
            name = domain.name,
            description = domain.description,
            color = domain.color,
            icon = domain.icon,
            displayOrder = domain.displayOrder,
            isActive = domain.isActive,
        )

    override fun toDomain(entity: BucketEntity): Bucket =
        Bucket(
            id = entity.id ?: 0,
            name = entity.name,
            description = entity.description,
            color = entity.color,
            icon = entity.icon,
            displayOrder = entity.displayOrder,
            isActive = entity.isActive,
        )
}
