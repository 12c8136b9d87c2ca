package org.alvolia.homie.owners.db

import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

/**
 * Coroutine-based R2DBC repository for Owner entities.
 *
 * Provides reactive database access for owner management.
 */
@Repository
interface OwnerRepository : CoroutineCrudRepository<OwnerEntity, Long>
