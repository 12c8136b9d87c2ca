/*
 * Carries a change to one subcategory, picked by id. Every other field is nullable and defaults to
 * null, so a caller can send only some of them.
 */
package org.alvolia.homie.subcategories

data class UpdateSubcategoryRequest(
    val id: Long,
    val categoryId: Long? = null,
    val name: String? = null,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int? = null,
    val isActive: Boolean? = null,
)
