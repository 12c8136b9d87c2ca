/*
 * Converts between the Subcategory domain model and its table entity, copying each field one to
 * one. Id 0 in the domain stands for "no database id yet", which the entity holds as null. A new
 * domain object therefore round-trips as an insert and comes back with its generated id.
 */
package org.alvolia.homie.subcategories.db

import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.alvolia.homie.subcategories.Subcategory
import org.springframework.stereotype.Component

@Component
class SubcategoryMapper : Mapper<Subcategory, SubcategoryEntity> {

    /**
     * A domain id of 0 becomes null, so saving it creates a row. Any other id, such as 7, is kept
     * and targets the existing row.
     */
    override fun toEntity(domain: Subcategory): SubcategoryEntity =
        SubcategoryEntity(
            id = if (domain.id == 0L) null else domain.id,
            categoryId = domain.categoryId,
            name = domain.name,
            description = domain.description,
            color = domain.color,
            icon = domain.icon,
            displayOrder = domain.displayOrder,
            isActive = domain.isActive,
        )

    /**
     * A stored entity always has an id, but a null one maps back to 0, the domain's unsaved
     * marker.
     */
    override fun toDomain(entity: SubcategoryEntity): Subcategory =
        Subcategory(
            id = entity.id ?: 0L,
            categoryId = entity.categoryId,
            name = entity.name,
            description = entity.description,
            color = entity.color,
            icon = entity.icon,
            displayOrder = entity.displayOrder,
            isActive = entity.isActive,
        )
}
