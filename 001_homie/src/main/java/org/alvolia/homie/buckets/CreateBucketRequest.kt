package org.alvolia.homie.buckets

/**
 * DTO for creating a new bucket.
 */
data class CreateBucketRequest(
    val name: String,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int = 0,
    val isActive: Boolean = true,
)
