package org.alvolia.homie.buckets

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

/**
 * Persistence port for the Bucket entity. Extends the generic [ReadPort] and
 * [WritePort] CRUD abstractions.
 */
interface BucketPort : ReadPort<Bucket, Long>, WritePort<Bucket, Long> {
    /** Restores a bucket under its existing ID. */
    suspend fun restoreWithId(bucket: Bucket): Bucket
}
