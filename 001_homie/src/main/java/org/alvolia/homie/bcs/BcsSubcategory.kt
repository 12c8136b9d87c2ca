/*
 * Immutable leaf level with a name and optional color and icon, and no children.
 */
package org.alvolia.homie.bcs

data class BcsSubcategory(
    val name: String,
    val color: String? = null,
    val icon: String? = null
)
