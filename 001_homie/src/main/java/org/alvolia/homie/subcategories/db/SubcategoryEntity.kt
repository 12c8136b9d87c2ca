/*
 * Maps the subcategories table for Spring Data relational access. Column annotations bind the
 * snake_case columns. New rows default to display order 0 and active.
 */
package org.alvolia.homie.subcategories.db

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

@Table("subcategories")
data class SubcategoryEntity(
    @Id
    val id: Long? = null,
    @Column("category_id")
    val categoryId: Long,
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    @Column("display_order")
    val displayOrder: Int = 0,
    @Column("is_active")
    val isActive: Boolean = true,
)
