package org.alvolia.homie.buckets

/**
 * Request to delete a bucket.
 */
data class DeleteBucketRequest(
    val id: Long,
)
