/*
 * Gives coroutine-based Spring Data R2DBC access to pairing_candidate rows. Derived finders stream
 * rows by left or right id, and custom SQL returns ordered or pending candidates. Two modifying
 * statements delete the rows for one left id or every row.
 */
package org.alvolia.homie.staging.pairing

import kotlinx.coroutines.flow.Flow

import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface PairingCandidateRepository : CoroutineCrudRepository<PairingCandidateEntity, Long> {
    fun findByLeftId(leftId: Long): Flow<PairingCandidateEntity>
    fun findByRightId(rightId: Long): Flow<PairingCandidateEntity>

    @Query("""
        SELECT * FROM pairing_candidate
        WHERE left_id = :leftId
        ORDER BY score DESC, id
    """)
    /**
     * Rows with equal scores fall back to ascending id, so the order repeats between calls.
     */
    fun findByLeftIdOrdered(leftId: Long): Flow<PairingCandidateEntity>

    @Query("""
        SELECT * FROM pairing_candidate
        WHERE decision IS NULL
        ORDER BY score DESC, created_at
    """)
    /**
     * Pending means no decision yet, with the highest score first and older rows first on ties.
     */
    fun findPending(): Flow<PairingCandidateEntity>

    @Modifying
    @Query("DELETE FROM pairing_candidate WHERE left_id = :leftId")
    suspend fun deleteByLeftId(leftId: Long)

    /**
     * Deletes every row without a condition, including rows that already have a decision.
     */
    @Modifying
    @Query("DELETE FROM pairing_candidate")
    suspend fun deleteAllCandidates()

    /**
     * Prüft ob ein Staging-Transaction bereits als Kandidat involviert ist
     * (als LEFT oder RIGHT) mit einer bestimmten Entscheidung
     */
    @Query("""
        SELECT * FROM pairing_candidate
        WHERE (left_id = :stagingTxId OR right_id = :stagingTxId)
        AND decision = :decision
    """)
    fun findByStagingTxIdAndDecision(stagingTxId: Long, decision: String): Flow<PairingCandidateEntity>
}
