/*
 * Declares coroutine queries on the transactions table, each streaming TransactionEntity rows as a
 * Flow, filtered by account, subcategory, date range or description pattern.
 */
package org.alvolia.homie.transactions.db

import kotlinx.coroutines.flow.Flow
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.LocalDate

@Repository
interface TransactionRepository : CoroutineCrudRepository<TransactionEntity, Long> {
    fun findByAccountId(accountId: Long): Flow<TransactionEntity>
    fun findBySubcategoryId(subcategoryId: Long): Flow<TransactionEntity>

    /**
     * BETWEEN includes both ends, so rows dated exactly startDate or endDate are returned.
     */
    @Query("SELECT * FROM transactions WHERE date BETWEEN :startDate AND :endDate")
    fun findByDateRange(startDate: LocalDate, endDate: LocalDate): Flow<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE account_id = :accountId AND date BETWEEN :startDate AND :endDate")
    fun findByAccountAndDateRange(accountId: Long, startDate: LocalDate, endDate: LocalDate): Flow<TransactionEntity>

    /**
     * The description is lowercased before matching, so the pattern needs lower-case literals;
     * SIMILAR TO must match the whole string, so a substring search needs % at both ends.
     */
    @Query("""
        SELECT * FROM transactions 
        WHERE lower(description) SIMILAR TO :pattern
    """)
    fun searchByPattern(@Param("pattern") pattern: String): Flow<TransactionEntity>

}
