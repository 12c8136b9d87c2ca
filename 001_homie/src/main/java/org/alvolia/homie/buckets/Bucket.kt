/*
 * Immutable bucket record that requires only a name: the id defaults to 0, display order to 0,
 * active to true, and description, color and icon to null.
 */
package org.alvolia.homie.buckets

data class Bucket(
    val id: Long = 0,
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int = 0,
    val isActive: Boolean = true
)
