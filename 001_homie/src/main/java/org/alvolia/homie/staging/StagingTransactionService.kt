/*
 * Imports CSV rows into a staging store, reports on that store, clears it, and promotes
 * categorized staged rows into real transactions. processCSV parses the text with CSVParser and
 * skips rows whose transactionId is already staged or that lack a postedDate. It resolves account
 * and subcategory ids from lookup maps that are built once per call. commitAllCategorized later
 * reads staged rows flagged categorized and creates a Transaction through TransactionPort for
 * each. It then writes the new id, the time and "IMPORTED" back to the staging row, so a repeat
 * run passes over it. Both loops catch failures per row and count them, and every method returns a
 * string-keyed map.
 */
package org.alvolia.homie.staging

import java.time.Instant

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.toList

import org.alvolia.homie.accounts.Account
import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.subcategories.Subcategory
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.alvolia.homie.transactions.TransactionStatus
import org.alvolia.homie.transactions.TransactionType
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Service for processing CSV imports and managing staging transactions.
 */
@Service
class StagingTransactionService(
    private val repository: StagingTransactionRepository,
    private val accountPort: ReadPort<Account, Long>,
    private val subcategoryPort: ReadPort<Subcategory, Long>,
    private val transactionPort: TransactionPort,
) {
    companion object {
        private val log = LoggerFactory.getLogger(StagingTransactionService::class.java)
    }

    /**
     * Process a CSV file upload.
     * Parses the CSV, validates rows, and saves to staging.
     * Skips duplicates based on transaction_id.
     */
    suspend fun processCSV(csvContent: String): Map<String, Any> {
        log.info("Processing CSV upload")

        val parseResult = CSVParser.parse(csvContent)

        // The upload fails outright only when no row parsed and there are errors. An empty CSV
        // with no errors falls through and reports success with totalRows 0, and errors from a
        // partly parsed file are carried into the result's "errors" list.
        if (parseResult.rows.isEmpty() && parseResult.errors.isNotEmpty()) {
            return mapOf(
                "success" to false,
                "message" to "CSV parsing failed",
                "errors" to parseResult.errors,
            )
        }

        // Load accounts and subcategories for auto-mapping
        val accounts = accountPort.findAll().associateBy { it.accountNumber }
        // Keys are lowercased names, so matching ignores case. With associateBy, a repeated name
        // or account number keeps the last entry found.
        val subcategories = subcategoryPort.findAll().associateBy { sub -> sub.name.lowercase() }

        log.warn(accounts.toString())
        log.warn(subcategories.toString())

        var savedCount = 0
        var duplicateCount = 0
        var errorCount = 0
        val saveErrors = mutableListOf<String>()

        // Each row is handled on its own. An exception anywhere in a row adds to errorCount and
        // the loop moves on to the next row.
        for (row in parseResult.rows) {
            try {
                // Check for duplicates
                val existing = repository.findByTransactionId(row.transactionId).toList()

                if (existing.isNotEmpty()) {
                    duplicateCount++
                    log.debug("Duplicate transaction_id: ${row.transactionId}")
                    continue
                }

                // Validate that postedDate is present (required field)
                if (row.postedDate == null) {
                    // These skipped rows add to none of the saved, duplicate or error counters, so
                    // totalRows can exceed their sum.
                    log.debug("Skipping row with null postedDate: ${row.transactionId}")
                    continue
                }

                // Create staging entity
                val entity = StagingTransactionEntity(
                    transactionId = row.transactionId,
                    description = row.description,
                    amount = row.amount,
                    transactionDate = row.transactionDate,
                    postedDate = row.postedDate,
                    accountNumber = row.accountNumber,
                    subcategoryName = row.subcategoryName,
                    // Try to auto-map account and subcategory
                    mappedAccountId = try {
                        // A missing key yields null and the !! throws. The catch turns that into a
                        // null mappedAccountId, and the row is still saved.
                        accounts[row.accountNumber]!!.id
                    } catch (e: Exception) {
                        log.debug("Account ${row.accountNumber} not found for transaction ${row.transactionId}")
                        null
                    },
                    mappedSubcategoryId = try {
                        subcategories[row.subcategoryName.lowercase()]!!.id
                    } catch (e: Exception) {
                        log.debug("Subcategory ${row.subcategoryName} not found for transaction ${row.transactionId}")
                        // An unknown subcategory falls back to the one named "uncategorised". If
                        // that name is absent too, this !! throws outside the inner try, so the
                        // outer catch counts the row as an error and it is not saved.
                        subcategories["uncategorised"]!!.id
                    },
                    status = "PENDING",
                )

                repository.save(entity)
                savedCount++
            } catch (e: Exception) {
                errorCount++
                saveErrors.add("Error saving transaction ${row.transactionId}: ${e.message}")
                log.error("Error saving transaction ${row.transactionId}", e)
            }
        }

        log.info("Saved $savedCount transactions, skipped $duplicateCount duplicates, $errorCount errors")

        // "errors" lists parse errors first and then save errors, keeping only the first 50.
        // "parseErrors" and "saveErrors" give the full totals, e.g. 3 parse and 60 save errors
        // show 50 messages but counts of 3 and 60.
        return mapOf(
            "success" to true,
            "message" to "CSV processed successfully",
            "totalRows" to parseResult.rows.size,
            "saved" to savedCount,
            "duplicates" to duplicateCount,
            "errors" to (parseResult.errors + saveErrors).take(50),
            "parseErrors" to parseResult.errors.size,
            "saveErrors" to saveErrors.size,
        )
    }

    /**
     * Get statistics about staging transactions.
     */
    suspend fun getStatistics(): Map<String, Any> {
        val allStaged = repository.findAll().toList()

        // Counts rows per status string. For example, three PENDING rows and two IMPORTED rows
        // give {PENDING=3, IMPORTED=2}.
        val byStatus = allStaged.groupBy { it.status }.mapValues { (_, txs) -> txs.size }

        val unmappedAccounts = allStaged.count { it.mappedAccountId == null }
        val unmappedSubcategories = allStaged.count { it.mappedSubcategoryId == null }

        return mapOf(
            "total" to allStaged.size,
            "byStatus" to byStatus,
            "unmappedAccounts" to unmappedAccounts,
            "unmappedSubcategories" to unmappedSubcategories,
        )
    }

    /**
     * Clear all staging transactions.
     */
    suspend fun clearAll(): Map<String, Any> {
        // The count is read before deletion so the response can report how many rows were removed.
        val count = repository.count()
        repository.deleteAll()

        return mapOf(
            "success" to true,
            "message" to "All staging data cleared",
            "deleted" to count,
        )
    }

    /**
     * Commit all categorized staging transactions to the transactions table.
     *
     * For each staging transaction with:
     * - categorized = true
     * - mappedSubcategoryId != null
     * - mappedAccountId != null
     *
     * Creates a real transaction and marks the staging record as imported.
     */
    suspend fun commitAllCategorized(): Map<String, Any> {
        log.info("Starting commit of categorized staging transactions...")

        // The categorized filter runs on the repository Flow before it is collected into a list.
        val stagingTxs = repository.findAll()
            .filter { it.categorized }
            .toList()

        val accounts = accountPort.findAll().toList().associateBy { it.id }

        var committed = 0
        var skipped = 0
        var failed = 0
        val errors = mutableListOf<String>()
        val committedTransactions = mutableListOf<Map<String, Any?>>()

        for (stagingTx in stagingTxs) {
            try {
                // Skip if already imported
                if (stagingTx.importedTransactionId != null) {
                    skipped++
                    log.debug("Skipping already imported staging tx ${stagingTx.id}")
                    continue
                }

                // Validate required fields
                if (!stagingTx.categorized ||
                    stagingTx.mappedSubcategoryId == null ||
                    stagingTx.mappedAccountId == null
                ) {
                    // categorized is checked again even though the query already filtered on it.
                    // Rows with either mapping missing count as skipped, not failed.
                    skipped++
                    log.debug("Skipping uncategorized staging tx ${stagingTx.id}")
                    continue
                }

                // Determine transaction type based on amount sign
                val transactionType = if (stagingTx.amount.signum() >= 0) {
                    // A zero amount counts as INCOME, while -12.50 gives EXPENSE. The signed
                    // amount is passed to the Transaction unchanged.
                    TransactionType.INCOME
                } else {
                    TransactionType.EXPENSE
                }

                // Create transaction
                val transaction = Transaction(
                    accountId = stagingTx.mappedAccountId!!,
                    amount = stagingTx.amount,
                    type = transactionType,
                    subcategoryId = stagingTx.mappedSubcategoryId,
                    date = stagingTx.postedDate!!,
                    description = stagingTx.description,
                    notes = "Imported from staging transaction ${stagingTx.transactionId}",
                    status = TransactionStatus.CLEARED,
                )

                // The transaction is created first because its id is needed for the write-back to
                // the staging row below.
                val createdTx = transactionPort.create(transaction)

                // Mark staging transaction as imported
                stagingTx.importedTransactionId = createdTx.id
                // Together with the id and status below, this is persisted only by the save that
                // follows; until then the staging row is changed in memory only.
                stagingTx.importedAt = Instant.now()
                stagingTx.status = "IMPORTED"
                repository.save(stagingTx)

                committed++
                committedTransactions.add(
                    mapOf(
                        "stagingId" to stagingTx.id,
                        "transactionId" to createdTx.id,
                        "description" to stagingTx.description,
                        "amount" to stagingTx.amount,
                    ),
                )

                log.debug("Committed staging tx ${stagingTx.id} → transaction ${createdTx.id}")
            } catch (e: Exception) {
                failed++
                val errorMsg = "Failed to commit staging tx ${stagingTx.id}: ${e.message}"
                errors.add(errorMsg)
                log.error(errorMsg, e)
            }
        }

        log.info("Commit complete: committed=$committed, skipped=$skipped, failed=$failed")

        // success is true even when every row failed. Failures appear under "failed", and only the
        // first 20 error messages are returned.
        return mapOf(
            "success" to true,
            "message" to "Commit completed",
            "totalStaging" to stagingTxs.size,
            "committed" to committed,
            "skipped" to skipped,
            "failed" to failed,
            "errors" to errors.take(20),
            "committedTransactions" to committedTransactions,
        )
    }
}
