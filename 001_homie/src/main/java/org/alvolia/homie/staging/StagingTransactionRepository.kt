/*
 * Coroutine repository for staging rows, where list queries stream a Flow and counts suspend. The
 * hand-written queries sort newest transaction_date first, then by id, so rows with equal dates
 * keep a fixed order.
 */
package org.alvolia.homie.staging

import kotlinx.coroutines.flow.Flow
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface StagingTransactionRepository : CoroutineCrudRepository<StagingTransactionEntity, Long> {

    fun findByStatus(status: String): Flow<StagingTransactionEntity>

    @Query("SELECT * FROM staging_transaction WHERE status = 'PENDING' ORDER BY transaction_date DESC, id")
    fun findPending(): Flow<StagingTransactionEntity>

    @Query("SELECT * FROM staging_transaction ORDER BY transaction_date DESC, id")
    fun findAllOrdered(): Flow<StagingTransactionEntity>

    suspend fun countByStatus(status: String): Long

    /**
     * Ignores REJECTED rows and puts the most recently created row first.
     */
    @Query("""
        SELECT * FROM staging_transaction
        WHERE transaction_id = :transactionId
        AND status != 'REJECTED'
        ORDER BY created_at DESC
    """)
    fun findByTransactionId(transactionId: String): Flow<StagingTransactionEntity>

    /**
     * Matches only when the linkedTxId row points back to txId, so a one-sided link gives an empty
     * flow.
     */
    @Query("""
        SELECT * FROM staging_transaction
        WHERE id = :linkedTxId AND linked_staging_tx_id = :txId
    """)
    fun findPairedTransaction(txId: Long, linkedTxId: Long): Flow<StagingTransactionEntity>
}
