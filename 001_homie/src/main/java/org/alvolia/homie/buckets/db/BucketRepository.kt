/*
 * Gives suspend-function CRUD access to bucket rows keyed by a Long id.
 */
package org.alvolia.homie.buckets.db

import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface BucketRepository : CoroutineCrudRepository<BucketEntity, Long>
