/*
 * Identifies the category to delete by its id alone.
 */
package org.alvolia.homie.categories

data class DeleteCategoryRequest(
    val id: Long
)
