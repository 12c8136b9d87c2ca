package org.alvolia.homie.owners

/**
 * Domain type
 */
data class Owner(
    val id: Long = 0,
    val name: String,
    val color: String? = null,
    val isActive: Boolean = true
)
