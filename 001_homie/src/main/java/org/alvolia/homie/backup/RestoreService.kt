/*
 * Restores the whole database from a backup upload. The bytes are optionally gunzipped, read by
 * Jackson into a BackupFile, and checked for dangling references among the backed-up rows before
 * anything is written. validateBackup stops after that check and reports. restoreBackup goes on
 * inside one reactive database transaction: it wipes all data, sets session_replication_role to
 * replica, inserts every entity with its backed-up id in parent-to-child order, sets the role
 * back, and restarts each id sequence past the highest restored id. Both entry points turn any
 * exception into a failed result object instead of throwing.
 */
package org.alvolia.homie.backup

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.accounts.Account
import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.accounts.AccountType
import org.alvolia.homie.buckets.Bucket
import org.alvolia.homie.buckets.BucketPort
import org.alvolia.homie.categories.Category
import org.alvolia.homie.categories.CategoryPort
import org.alvolia.homie.config.DatabaseCleanupService
import org.alvolia.homie.owners.Owner
import org.alvolia.homie.owners.OwnerPort
import org.alvolia.homie.subcategories.Subcategory
import org.alvolia.homie.subcategories.SubcategoryPort
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.alvolia.homie.transactions.TransactionStatus
import org.alvolia.homie.transactions.TransactionType
import org.slf4j.LoggerFactory
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.stereotype.Service
import org.springframework.transaction.reactive.TransactionalOperator
import org.springframework.transaction.reactive.executeAndAwait
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/**
 * Spring service bean with all collaborators injected through the constructor; the only per-call
 * state is the counts map that is local to restoreBackup.
 */
@Service
class RestoreService(
    private val ownerPort: OwnerPort,
    private val bucketPort: BucketPort,
    private val categoryPort: CategoryPort,
    private val subcategoryPort: SubcategoryPort,
    private val accountPort: AccountPort,
    private val transactionPort: TransactionPort,
    private val databaseCleanupService: DatabaseCleanupService,
    private val databaseClient: DatabaseClient,
    private val transactionalOperator: TransactionalOperator
) {
    companion object {
        private val log = LoggerFactory.getLogger(RestoreService::class.java)
    }

    /**
     * The Kotlin module lets Jackson build the backup data classes through their constructors, and
     * JavaTimeModule is needed to read java.time values such as dates in the backup.
     */
    private val objectMapper = ObjectMapper().apply {
        registerKotlinModule()
        registerModule(JavaTimeModule())
    }

    /**
     * Dry run with no database access. The compressed flag selects gzip decoding first and
     * defaults to true, so a plain JSON upload must pass false or it fails in the gzip reader and
     * comes back as a parse failure.
     */
    suspend fun validateBackup(jsonBytes: ByteArray, compressed: Boolean = true): ValidationResult {
        return try {
            val backupFile = parseBackupFile(jsonBytes, compressed)
            // An empty error list is the only condition for valid = true; metadata is echoed in
            // both outcomes so the caller can show what the file claims to contain.
            val errors = validateForeignKeys(backupFile.data)

            if (errors.isEmpty()) {
                ValidationResult(
                    valid = true,
                    message = "Backup file is valid",
                    metadata = backupFile.metadata,
                    errors = emptyList()
                )
            } else {
                ValidationResult(
                    valid = false,
                    message = "Backup file has FK integrity errors",
                    metadata = backupFile.metadata,
                    errors = errors
                )
            }
        } catch (e: Exception) {
            // Any failure in decompression or JSON mapping lands here. Metadata is null because
            // the file could not be read, and the exception message, or "Unknown error" when it
            // has none, becomes the single error.
            log.error("Error validating backup", e)
            ValidationResult(
                valid = false,
                message = "Failed to parse backup file: ${e.message}",
                metadata = null,
                errors = listOf(e.message ?: "Unknown error")
            )
        }
    }

    /**
     * Replaces all current data with the backup. Parsing and reference validation happen before
     * the transaction opens, so a broken file returns early with nothing wiped.
     */
    suspend fun restoreBackup(jsonBytes: ByteArray, compressed: Boolean = true): RestoreResult {
        // Filled inside the transaction step by step. It is returned only on success; every
        // failure path reports an empty map instead of the partial counts.
        val restoredCounts = mutableMapOf<String, Int>()

        return try {
            log.warn("Starting backup restore - this will WIPE ALL DATA")

            // 1. Parse backup file
            val backupFile = parseBackupFile(jsonBytes, compressed)
            log.info("Parsed backup file: ${backupFile.metadata.counts}")

            // 2. Validate foreign keys
            val validationErrors = validateForeignKeys(backupFile.data)
            // Same check as validateBackup; returning here means the wipe never runs on a file
            // with dangling references.
            if (validationErrors.isNotEmpty()) {
                log.error("Backup validation failed: $validationErrors")
                return RestoreResult(
                    success = false,
                    message = "Backup validation failed",
                    restoredCounts = emptyMap(),
                    errors = validationErrors
                )
            }

            // 3-13 run in one transaction: a failing step rolls back the wipe, the inserts and the FK switch
            transactionalOperator.executeAndAwait {
                // 3. Wipe all existing data
                log.info("Wiping existing data...")
                // Whatever this leaves the sequences at, they are restarted again at step 13,
                // because restored rows carry explicit ids that the sequences never handed out.
                databaseCleanupService.wipeAllDataAndResetSequences()

                // 4. Disable FK checks temporarily
                log.info("Disabling FK checks for restore...")
                // In PostgreSQL, replica mode stops ordinary triggers from firing, including those
                // that enforce foreign keys. Rows can then be inserted regardless of
                // cross-references, such as transactions pointing at other transactions in the
                // same list. The setting is per session, so it must run on the connection the
                // transaction holds.
                disableForeignKeyChecks()

                // 5. Restore owners
                val ownerCount = restoreOwners(backupFile.data.owners)
                // Each count is the length of the input list, not a number reported by the
                // database.
                restoredCounts["owners"] = ownerCount

                // 6. Restore buckets
                val bucketCount = restoreBuckets(backupFile.data.buckets)
                restoredCounts["buckets"] = bucketCount

                // 7. Restore categories
                val categoryCount = restoreCategories(backupFile.data.categories)
                restoredCounts["categories"] = categoryCount

                // 8. Restore subcategories
                val subcategoryCount = restoreSubcategories(backupFile.data.subcategories)
                restoredCounts["subcategories"] = subcategoryCount

                // 9. Restore accounts
                val accountCount = restoreAccounts(backupFile.data.accounts)
                // Accounts are written with no owners; ownership links come only from the separate
                // accountOwners list in the next step.
                restoredCounts["accounts"] = accountCount

                // 10. Restore account-owner relationships
                val accountOwnerCount = restoreAccountOwners(backupFile.data.accountOwners)
                restoredCounts["accountOwners"] = accountOwnerCount

                // 11. Restore transactions
                val transactionCount = restoreTransactions(backupFile.data.transactions)
                restoredCounts["transactions"] = transactionCount

                // 12. Re-enable FK checks
                log.info("Re-enabling FK checks...")
                // Switched back before sequences are reset and before commit. If any earlier step
                // throws, this line is skipped and the exception leaves executeAndAwait, which
                // rolls the transaction back.
                enableForeignKeyChecks()

                // 13. Reset sequences
                resetSequencesAfterRestore(backupFile.data)
            }

            log.info("Backup restore completed: $restoredCounts")

            RestoreResult(
                success = true,
                message = "Backup restored successfully",
                restoredCounts = restoredCounts,
                errors = emptyList()
            )
        } catch (e: Exception) {
            // Also reached by failures inside the transaction, for example an enum name in the
            // backup that no longer exists. By this point the transaction has been rolled back, so
            // the previous data stays.
            log.error("Error during restore", e)
            RestoreResult(
                success = false,
                message = "Restore failed: ${e.message}",
                restoredCounts = emptyMap(),
                errors = listOf(e.message ?: "Unknown error")
            )
        }
    }

    /**
     * Reads the whole input into memory. For example, a 200 KB gzip that expands to 3 MB holds
     * both arrays at once. A non-gzip input with compressed = true throws from the GZIP reader.
     */
    private fun parseBackupFile(jsonBytes: ByteArray, compressed: Boolean): BackupFile {
        val actualBytes = if (compressed) {
            log.info("Decompressing backup (compressed size: ${jsonBytes.size} bytes)")
            val decompressed = GZIPInputStream(ByteArrayInputStream(jsonBytes)).use { it.readAllBytes() }
            log.info("Decompressed backup size: ${decompressed.size} bytes")
            decompressed
        } else {
            jsonBytes
        }
        // Throws on malformed JSON or on fields that cannot be mapped; both callers catch it.
        return objectMapper.readValue(actualBytes, BackupFile::class.java)
    }

    /**
     * Collects every dangling reference instead of stopping at the first one. Only child
     * references are checked; owners, buckets and accounts point at nothing that is verified.
     * Nullable references are checked only when set.
     */
    private fun validateForeignKeys(data: BackupData): List<String> {
        val errors = mutableListOf<String>()

        // Sets give constant-time membership tests; duplicate ids within a list collapse here and
        // are not reported.
        val ownerIds = data.owners.map { it.id }.toSet()
        val bucketIds = data.buckets.map { it.id }.toSet()
        val categoryIds = data.categories.map { it.id }.toSet()
        val subcategoryIds = data.subcategories.map { it.id }.toSet()
        val accountIds = data.accounts.map { it.id }.toSet()
        // Linked transactions are looked up among the backup's own transactions, so a pair of
        // transactions that point at each other passes.
        val transactionIds = data.transactions.map { it.id }.toSet()

        // Validate categories -> buckets
        data.categories.forEach { category ->
            if (category.bucketId !in bucketIds) {
                errors.add("Category ${category.id} references non-existent bucket ${category.bucketId}")
            }
        }

        // Validate subcategories -> categories
        data.subcategories.forEach { subcategory ->
            if (subcategory.categoryId !in categoryIds) {
                errors.add("Subcategory ${subcategory.id} references non-existent category ${subcategory.categoryId}")
            }
        }

        // Validate account_owners -> accounts & owners
        data.accountOwners.forEach { ao ->
            if (ao.accountId !in accountIds) {
                errors.add("AccountOwner references non-existent account ${ao.accountId}")
            }
            // Checked independently of the account test, so one link row can add two errors.
            if (ao.ownerId !in ownerIds) {
                errors.add("AccountOwner references non-existent owner ${ao.ownerId}")
            }
        }

        // Validate transactions -> accounts, subcategories, linked transactions, target accounts
        data.transactions.forEach { transaction ->
            if (transaction.accountId !in accountIds) {
                errors.add("Transaction ${transaction.id} references non-existent account ${transaction.accountId}")
            }
            transaction.subcategoryId?.let { subcategoryId ->
                if (subcategoryId !in subcategoryIds) {
                    errors.add("Transaction ${transaction.id} references non-existent subcategory $subcategoryId")
                }
            }
            transaction.linkedTransactionId?.let { linkedId ->
                if (linkedId !in transactionIds) {
                    errors.add("Transaction ${transaction.id} references non-existent linked transaction $linkedId")
                }
            }
            transaction.targetAccountId?.let { targetId ->
                if (targetId !in accountIds) {
                    errors.add("Transaction ${transaction.id} references non-existent target account $targetId")
                }
            }
        }

        return errors
    }

    /**
     * Each restore helper maps backup rows to domain objects field by field and inserts them one
     * at a time through the port's restoreWithId, awaiting each insert before the next. The
     * returned count is the list size, so an empty list returns 0 with no writes.
     */
    private suspend fun restoreOwners(owners: List<OwnerBackup>): Int {
        owners.forEach { backup ->
            val owner = Owner(
                id = backup.id,
                name = backup.name,
                color = backup.color,
                isActive = backup.isActive
            )
            ownerPort.restoreWithId(owner)
        }
        return owners.size
    }

    private suspend fun restoreBuckets(buckets: List<BucketBackup>): Int {
        buckets.forEach { backup ->
            val bucket = Bucket(
                id = backup.id,
                name = backup.name,
                description = backup.description,
                color = backup.color,
                icon = backup.icon,
                displayOrder = backup.displayOrder,
                isActive = backup.isActive
            )
            bucketPort.restoreWithId(bucket)
        }
        return buckets.size
    }

    private suspend fun restoreCategories(categories: List<CategoryBackup>): Int {
        categories.forEach { backup ->
            val category = Category(
                id = backup.id,
                bucketId = backup.bucketId,
                name = backup.name,
                description = backup.description,
                color = backup.color,
                icon = backup.icon,
                displayOrder = backup.displayOrder,
                isActive = backup.isActive
            )
            categoryPort.restoreWithId(category)
        }
        return categories.size
    }

    private suspend fun restoreSubcategories(subcategories: List<SubcategoryBackup>): Int {
        subcategories.forEach { backup ->
            val subcategory = Subcategory(
                id = backup.id,
                categoryId = backup.categoryId,
                name = backup.name,
                description = backup.description,
                color = backup.color,
                icon = backup.icon,
                displayOrder = backup.displayOrder,
                isActive = backup.isActive
            )
            subcategoryPort.restoreWithId(subcategory)
        }
        return subcategories.size
    }

    /**
     * AccountType.valueOf throws IllegalArgumentException for a name that is not an enum constant,
     * which aborts and rolls back the whole restore.
     */
    private suspend fun restoreAccounts(accounts: List<AccountBackup>): Int {
        accounts.forEach { backup ->
            val account = Account(
                id = backup.id,
                name = backup.name,
                accountNumber = backup.accountNumber,
                type = AccountType.valueOf(backup.type),
                currency = backup.currency,
                balance = backup.balance,
                initialBalance = backup.initialBalance,
                description = backup.description,
                color = backup.color,
                icon = backup.icon,
                isActive = backup.isActive,
                displayOrder = backup.displayOrder,
                ownerIds = emptyList(), // Owner IDs are populated via account_owners
                openAt = backup.openAt,
                closedAt = backup.closedAt
            )
            accountPort.restoreWithId(account)
        }
        return accounts.size
    }

    /**
     * Each link row is inserted as given; pairs are not deduplicated here.
     */
    private suspend fun restoreAccountOwners(accountOwners: List<AccountOwnerBackup>): Int {
        accountOwners.forEach { backup ->
            accountPort.restoreAccountOwner(backup.accountId, backup.ownerId)
        }
        return accountOwners.size
    }

    /**
     * TransactionType and TransactionStatus are resolved with valueOf, so the stored names must
     * match the enum constants exactly, case included.
     */
    private suspend fun restoreTransactions(transactions: List<TransactionBackup>): Int {
        transactions.forEach { backup ->
            val transaction = Transaction(
                id = backup.id,
                accountId = backup.accountId,
                amount = backup.amount,
                type = TransactionType.valueOf(backup.type),
                subcategoryId = backup.subcategoryId,
                date = backup.date,
                description = backup.description,
                notes = backup.notes,
                tags = backup.tags,
                linkedTransactionId = backup.linkedTransactionId,
                targetAccountId = backup.targetAccountId,
                status = TransactionStatus.valueOf(backup.status),
                isReconciled = backup.isReconciled
            )
            transactionPort.restoreWithId(transaction)
        }
        return transactions.size
    }

    /**
     * Each sequence restarts at one past the highest id in its list: owner ids 1, 4 and 9 give a
     * restart at 10. Empty lists are skipped, leaving that sequence as the wipe left it.
     * Account-owner links have no sequence reset here.
     */
    private suspend fun resetSequencesAfterRestore(data: BackupData) {
        log.info("Resetting sequences to max(id) + 1")
        if (data.owners.isNotEmpty()) {
            val maxId = data.owners.maxOf { it.id }
            resetSequence("owners_id_seq", maxId + 1)
        }
        if (data.buckets.isNotEmpty()) {
            val maxId = data.buckets.maxOf { it.id }
            resetSequence("buckets_id_seq", maxId + 1)
        }
        if (data.categories.isNotEmpty()) {
            val maxId = data.categories.maxOf { it.id }
            resetSequence("categories_id_seq", maxId + 1)
        }
        if (data.subcategories.isNotEmpty()) {
            val maxId = data.subcategories.maxOf { it.id }
            resetSequence("subcategories_id_seq", maxId + 1)
        }
        if (data.accounts.isNotEmpty()) {
            val maxId = data.accounts.maxOf { it.id }
            resetSequence("accounts_id_seq", maxId + 1)
        }
        if (data.transactions.isNotEmpty()) {
            val maxId = data.transactions.maxOf { it.id }
            resetSequence("transactions_id_seq", maxId + 1)
        }
        log.info("Sequences reset completed")
    }

    /**
     * Runs the statement and waits for its completion signal; the rows-updated value is read only
     * so the call can be awaited, and is then discarded.
     */
    private suspend fun resetSequence(sequenceName: String, restartValue: Long) {
        databaseClient
            .sql("ALTER SEQUENCE $sequenceName RESTART WITH $restartValue")
            .fetch()
            .rowsUpdated()
            .awaitSingle()
        log.debug("Reset sequence $sequenceName to $restartValue")
    }

    /**
     * Must run before any insert and be paired with enableForeignKeyChecks. Both calls go through
     * the DatabaseClient, which inside the transactional operator uses the transaction's
     * connection.
     */
    private suspend fun disableForeignKeyChecks() {
        databaseClient
            .sql("SET session_replication_role = 'replica'")
            .fetch()
            .rowsUpdated()
            .awaitSingle()
        log.debug("Disabled FK checks (session_replication_role = replica)")
    }

    /**
     * Restores PostgreSQL's default origin role, so triggers, foreign-key checks among them, fire
     * again for the rest of the session.
     */
    private suspend fun enableForeignKeyChecks() {
        databaseClient
            .sql("SET session_replication_role = 'origin'")
            .fetch()
            .rowsUpdated()
            .awaitSingle()
        log.debug("Re-enabled FK checks (session_replication_role = origin)")
    }
}
