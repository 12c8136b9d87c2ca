/*
 * Update payload with a required id; name, color and isActive default to null.
 */
package org.alvolia.homie.owners

data class UpdateOwnerRequest(
    val id: Long,
    val name: String? = null,
    val color: String? = null,
    val isActive: Boolean? = null,
)
