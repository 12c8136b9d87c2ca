/*
 * Immutable top-level bucket, named, with optional color and icon, holding categories that default
 * to empty.
 */
package org.alvolia.homie.bcs

data class BcsBucket(
    val name: String,
    val color: String? = null,
    val icon: String? = null,
    val categories: List<BcsCategory> = emptyList()
)
