/*
 * Gives coroutine CRUD access to categories keyed by Long id, plus a derived query that streams
 * the categories of one bucket.
 */
package org.alvolia.homie.categories.db

import kotlinx.coroutines.flow.Flow
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface CategoryRepository : CoroutineCrudRepository<CategoryEntity, Long> {

    fun findByBucketId(bucketId: Long): Flow<CategoryEntity>
}
