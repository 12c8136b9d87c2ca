package org.alvolia.homie.owners

// --- Request DTOs ---
data class CreateOwnerRequest(
    val name: String,
    val color: String? = null,
    val isActive: Boolean = true
)
