/*
 * Body naming, by id, the subcategory to delete.
 */
package org.alvolia.homie.subcategories

data class DeleteSubcategoryRequest(
    val id: Long
)
