/*
 * Serializable snapshot of one category; bucketId refers to its parent bucket by id instead of
 * nesting it.
 */
package org.alvolia.homie.backup

import com.fasterxml.jackson.annotation.JsonProperty

data class CategoryBackup(
    val id: Long,
    val bucketId: Long,
    val name: String,
    val description: String?,
    val color: String?,
    val icon: String?,
    val displayOrder: Int,
    @JsonProperty("isActive") val isActive: Boolean
)
