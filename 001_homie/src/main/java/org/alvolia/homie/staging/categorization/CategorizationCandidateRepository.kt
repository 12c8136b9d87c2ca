package org.alvolia.homie.staging.categorization

import kotlinx.coroutines.flow.Flow

import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

/**
 * Native queries use snake_case columns for the entity properties, e.g. stagingTxId maps to
 * staging_tx_id.
 */
@Repository
interface CategorizationCandidateRepository : CoroutineCrudRepository<CategorizationCandidateEntity, Long> {

    /**
     * Find all candidates for a specific staging transaction.
     */
    fun findByStagingTxId(stagingTxId: Long): Flow<CategorizationCandidateEntity>

    /**
     * Find all pending (undecided) proposals.
     */
    @Query("""
        SELECT * FROM categorization_candidate
        WHERE decision IS NULL
        ORDER BY confidence DESC, score DESC, created_at
    """)
    /**
     * Highest confidence first, score breaks ties, then oldest first; rows with any decision never
     * appear.
     */
    fun findPending(): Flow<CategorizationCandidateEntity>

    /**
     * Delete all candidates for a staging transaction.
     */
    @Modifying
    @Query("DELETE FROM categorization_candidate WHERE staging_tx_id = :stagingTxId")
    suspend fun deleteByStagingTxId(stagingTxId: Long)

    /**
     * Delete all candidates.
     */
    @Modifying
    @Query("DELETE FROM categorization_candidate")
    suspend fun deleteAllCandidates()
}
