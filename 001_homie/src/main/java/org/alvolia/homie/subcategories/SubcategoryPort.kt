/*
 * Subcategory persistence contract, made of generic read and write ports plus a per-category
 * lookup streamed as a Flow and restoreWithId.
 */
package org.alvolia.homie.subcategories

import kotlinx.coroutines.flow.Flow
import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

interface SubcategoryPort : ReadPort<Subcategory, Long>, WritePort<Subcategory, Long> {
    suspend fun findByCategoryId(categoryId: Long): Flow<Subcategory>
    suspend fun restoreWithId(subcategory: Subcategory): Subcategory
}
