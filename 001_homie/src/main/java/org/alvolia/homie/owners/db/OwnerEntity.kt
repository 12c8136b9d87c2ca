package org.alvolia.homie.owners.db

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * Entity class for the owners table.
 */
@Table("owners")
data class OwnerEntity(
    @Id
    val id: Long? = null,
    val name: String,
    val color: String? = null,
    @Column("is_active")
    val isActive: Boolean = true
)
