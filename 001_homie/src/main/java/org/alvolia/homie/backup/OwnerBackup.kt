package org.alvolia.homie.backup

import com.fasterxml.jackson.annotation.JsonProperty

// Backup models for JSON serialization
data class OwnerBackup(
    val id: Long,
    val name: String,
    val color: String?,
    @JsonProperty("isActive") val isActive: Boolean
)
