/*
 * Category persistence contract: generic read/write port operations, plus a bucket-filtered Flow
 * lookup and restoreWithId returning Category?.
 */
package org.alvolia.homie.categories

import kotlinx.coroutines.flow.Flow
import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

interface CategoryPort : ReadPort<Category, Long>, WritePort<Category, Long> {
    suspend fun findByBucketId(bucketId: Long): Flow<Category>
    suspend fun restoreWithId(category: Category): Category?
}
