/*
 * Converts between the Category domain model and CategoryEntity rows as a Spring component; the
 * two directions mirror each other field for field, and an id of 0 on the domain side stands for
 * no database id.
 */
package org.alvolia.homie.categories.db

import org.alvolia.homie.categories.Category
import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.springframework.stereotype.Component

@Component
class CategoryMapper : Mapper<Category, CategoryEntity> {
    override fun toEntity(domain: Category): CategoryEntity {
        return CategoryEntity(
            id = if (domain.id == 0L) null else domain.id,
            bucketId = domain.bucketId,
            name = domain.name,
            description = domain.description,
            color = domain.color,
            icon = domain.icon,
            displayOrder = domain.displayOrder,
            isActive = domain.isActive
        )
    }

    override fun toDomain(entity: CategoryEntity): Category {
        return Category(
            id = entity.id ?: 0L,
            bucketId = entity.bucketId,
            name = entity.name,
            description = entity.description,
            color = entity.color,
            icon = entity.icon,
            displayOrder = entity.displayOrder,
            isActive = entity.isActive
        )
    }
}
