/*
 * Spring Data coroutine repository for subcategory rows. Query methods are derived from their
 * names.
 */
package org.alvolia.homie.subcategories.db

import kotlinx.coroutines.flow.Flow
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface SubcategoryRepository : CoroutineCrudRepository<SubcategoryEntity, Long> {
    fun findByCategoryId(categoryId: Long): Flow<SubcategoryEntity>
    /**
     * Returns null when no subcategory has exactly this name.
     */
    suspend fun findByName(name: String): SubcategoryEntity?
}
