/*
 * A subcategory row; an id of 0 means it has not been stored yet.
 */
package org.alvolia.homie.subcategories

data class Subcategory(
    val id: Long = 0,
    val categoryId: Long,
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int = 0,
    val isActive: Boolean = true
)
