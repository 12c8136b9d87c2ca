/*
 * Immutable middle-level category with a name, optional color and icon, and subcategories that
 * default to empty.
 */
package org.alvolia.homie.bcs

data class BcsCategory(
    val name: String,
    val color: String? = null,
    val icon: String? = null,
    val subcategories: List<BcsSubcategory> = emptyList()
)
