/*
 * Request payload that names a bucket by id, with every other field optional and defaulting to
 * null.
 */
package org.alvolia.homie.buckets

data class UpdateBucketRequest(
    val id: Long,
    val name: String? = null,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val displayOrder: Int? = null,
    val isActive: Boolean? = null,
)
