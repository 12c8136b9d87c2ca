package org.alvolia.homie.transactions

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

/**
 * Persistence port for Transaction domain model.
 * Extends composable ReadPort and WritePort interfaces.
 */
interface TransactionPort : ReadPort<Transaction, Long>, WritePort<Transaction, Long> {
    /**
     * Find all transactions for a specific account.
     *
     * @param accountId The account to fetch transactions for
     * @return Flow emitting transactions for the account
     */
    suspend fun findByAccountId(accountId: Long): Flow<Transaction>

    /**
     * Find all transactions for a specific subcategory.
     *
     * @param subcategoryId The subcategory to fetch transactions for
     * @return Flow emitting transactions for the subcategory
     */
    suspend fun findBySubcategoryId(subcategoryId: Long): Flow<Transaction>

    /**
     * Find transactions within a date range.
     *
     * @param startDate Start of the date range
     * @param endDate End of the date range
     * @return Flow emitting transactions in the date range
     */
    suspend fun findByDateRange(startDate: LocalDate, endDate: LocalDate): Flow<Transaction>

    /**
     * Find all transactions for a specific account within a date range.
     *
     * @param accountId The account to fetch transactions for
     * @param startDate Start of the date range
     * @param endDate End of the date range
     * @return Flow emitting filtered transactions
     */
    suspend fun findByAccountAndDateRange(
        accountId: Long,
        startDate: LocalDate,
        endDate: LocalDate
    ): Flow<Transaction>

    /**
     * Search for similar transactions by description
     * Returns transactions with exact or similar descriptions
     *
     * @param searchPattern The description pattern to search for
     * @return Flow emitting matching transactions
     */
    suspend fun searchSimilar(searchPattern: String): Flow<Transaction>

    /**
     * Restore a previously deleted transaction with its original ID preserved.
     *
     * @param transaction The transaction to restore (with original ID)
     * @return The restored transaction
     */
    suspend fun restoreWithId(transaction: Transaction): Transaction
}
