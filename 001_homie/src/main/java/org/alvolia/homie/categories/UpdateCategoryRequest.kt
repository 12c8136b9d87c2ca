/*
 * Identifies a category by id; every other field is optional and defaults to null.
 */
package org.alvolia.homie.categories

data class UpdateCategoryRequest(
    val id: Long,
    val bucketId: Long? = null,
    val name: String? = null,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int? = null,
    val isActive: Boolean? = null
)
