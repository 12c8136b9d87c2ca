/*
 * Reads and writes transactions through an R2DBC repository, turning each stored entity into the
 * domain type with the mapper. The generic create, read, update and delete operations come from
 * BaseCRUDService, which is given an id extractor and a copy-based merge. The finder methods hand
 * their arguments to repository queries and map the resulting Flow. restoreWithId goes around the
 * repository and runs a raw INSERT, so the row is stored under the id the caller supplies.
 */
package org.alvolia.homie.transactions.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service
import java.time.LocalDate

/**
 * The merge takes the business fields from updated and keeps everything else from existing, such
 * as its id. Tags are set on the copy separately, outside the copy arguments.
 */
@Service
class TransactionService(
    private val repository: TransactionRepository,
    override val mapper: TransactionMapper,
    private val databaseClient: DatabaseClient
) : BaseCRUDService<Transaction, TransactionEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    updateEntity = { existing, updated ->
        existing.copy(
            accountId = updated.accountId,
            amount = updated.amount,
            type = updated.type,
            subcategoryId = updated.subcategoryId,
            date = updated.date,
            description = updated.description,
            notes = updated.notes,
            linkedTransactionId = updated.linkedTransactionId,
            targetAccountId = updated.targetAccountId,
            status = updated.status,
            isReconciled = updated.isReconciled
        ).also { it.tags = updated.tags }
    }
), TransactionPort {

    // Flow.map is lazy, so each row is converted only when a collector pulls it. Nothing is read
    // until the flow is collected.
    override suspend fun findByAccountId(accountId: Long): Flow<Transaction> {
        return repository.findByAccountId(accountId).map { mapper.toDomain(it) }
    }

    override suspend fun findBySubcategoryId(subcategoryId: Long): Flow<Transaction> {
        return repository.findBySubcategoryId(subcategoryId).map { mapper.toDomain(it) }
    }

    override suspend fun findByDateRange(startDate: LocalDate, endDate: LocalDate): Flow<Transaction> {
        return repository.findByDateRange(startDate, endDate).map { mapper.toDomain(it) }
    }

    override suspend fun findByAccountAndDateRange(accountId: Long, startDate: LocalDate, endDate: LocalDate): Flow<Transaction> {
        return repository.findByAccountAndDateRange(accountId, startDate, endDate).map { mapper.toDomain(it) }
    }

    // The pattern reaches the repository unchanged, so any wildcards must already be in it.
    override suspend fun searchSimilar(searchPattern: String): Flow<Transaction> {
        return repository.searchByPattern(searchPattern).map { mapper.toDomain(it) }
    }

    // The type and status enums are stored by their name. Tags are not written by this insert.
    // awaitSingle suspends until the database reports the insert, and an insert failure is thrown
    // from here.
    override suspend fun restoreWithId(transaction: Transaction): Transaction {
        databaseClient.sql("""
            INSERT INTO transactions (
                id, account_id, amount, type, subcategory_id, date,
                description, notes, linked_transaction_id, target_account_id,
                status, is_reconciled
            ) VALUES (
                :id, :accountId, :amount, :type, :subcategoryId, :date,
                :description, :notes, :linkedTransactionId, :targetAccountId,
                :status, :isReconciled
            )
        """)
            .bind("id", transaction.id)
            .bind("accountId", transaction.accountId)
            .bind("amount", transaction.amount)
            .bind("type", transaction.type.name)
            .run {
                // A plain bind cannot carry null, so bindNull passes the column type instead.
                // Either branch returns the spec, so the chain continues.
                transaction.subcategoryId?.let { bind("subcategoryId", it) }
                    ?: bindNull("subcategoryId", Long::class.java)
            }
            .bind("date", transaction.date)
            .bind("description", transaction.description)
            .run {
                transaction.notes?.let { bind("notes", it) }
                    ?: bindNull("notes", String::class.java)
            }
            .run {
                transaction.linkedTransactionId?.let { bind("linkedTransactionId", it) }
                    ?: bindNull("linkedTransactionId", Long::class.java)
            }
            .run {
                transaction.targetAccountId?.let { bind("targetAccountId", it) }
                    ?: bindNull("targetAccountId", Long::class.java)
            }
            .bind("status", transaction.status.name)
            .bind("isReconciled", transaction.isReconciled)
            .fetch().rowsUpdated().awaitSingle()

        // The caller gets back its own object, not a row read from the database. The affected-row
        // count is ignored.
        return transaction
    }
}
