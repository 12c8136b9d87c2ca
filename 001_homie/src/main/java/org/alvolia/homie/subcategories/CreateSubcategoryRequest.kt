/*
 * Body for creating a subcategory; only categoryId and name are required.
 */
package org.alvolia.homie.subcategories

data class CreateSubcategoryRequest(
    val categoryId: Long,
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int = 0,
    val isActive: Boolean = true
)
