/*
 * Builds a complete backup snapshot of the application's data and turns it into a downloadable
 * byte payload. exportBackup reads every owner, bucket, category, subcategory, account and
 * transaction through their ports. It copies each one into a flat backup record, turns enums into
 * their names and splits account-owner links into separate rows. It then wraps the result with
 * metadata holding a timestamp and per-section counts. generateBackupJson runs that export,
 * serializes it with a mapper configured once at construction, and can GZIP the JSON. getMetadata
 * repeats the same reads but keeps only the counts.
 */
package org.alvolia.homie.backup

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.buckets.BucketPort
import org.alvolia.homie.categories.CategoryPort
import org.alvolia.homie.owners.OwnerPort
import org.alvolia.homie.subcategories.SubcategoryPort
import org.alvolia.homie.transactions.TransactionPort
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPOutputStream

/**
 * Spring registers this as a service bean and injects the six ports through the constructor.
 */
@Service
class BackupService(
    private val ownerPort: OwnerPort,
    private val bucketPort: BucketPort,
    private val categoryPort: CategoryPort,
    private val subcategoryPort: SubcategoryPort,
    private val accountPort: AccountPort,
    private val transactionPort: TransactionPort
) {
    companion object {
        private val log = LoggerFactory.getLogger(BackupService::class.java)
    }

    /**
     * The Kotlin module lets Jackson handle Kotlin classes. JavaTimeModule plus disabling
     * WRITE_DATES_AS_TIMESTAMPS writes date/time values as ISO-8601 text instead of numbers.
     * INDENT_OUTPUT pretty-prints, which makes the uncompressed JSON larger.
     */
    private val objectMapper = ObjectMapper().apply {
        registerKotlinModule()
        registerModule(JavaTimeModule())
        enable(SerializationFeature.INDENT_OUTPUT)
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    }

    /**
     * Exports all data from the database to a backup structure
     */
    suspend fun exportBackup(): BackupFile {
        log.info("Starting backup export")

        // Fetch all data
        val owners = ownerPort.findAll()
        // These calls run one after another, and each result is held in full until the export
        // returns.
        val buckets = bucketPort.findAll()
        val categories = categoryPort.findAll()
        val subcategories = subcategoryPort.findAll()
        val accounts = accountPort.findAll()
        val transactions = transactionPort.findAll()

        // Convert to backup structures
        val ownerBackups = owners.map { owner ->
            OwnerBackup(
                id = owner.id,
                name = owner.name,
                color = owner.color,
                isActive = owner.isActive
            )
        }

        val bucketBackups = buckets.map { bucket ->
            BucketBackup(
                id = bucket.id,
                name = bucket.name,
                description = bucket.description,
                color = bucket.color,
                icon = bucket.icon,
                displayOrder = bucket.displayOrder,
                isActive = bucket.isActive
            )
        }

        val categoryBackups = categories.map { category ->
            CategoryBackup(
                id = category.id,
                bucketId = category.bucketId,
                name = category.name,
                description = category.description,
                color = category.color,
                icon = category.icon,
                displayOrder = category.displayOrder,
                isActive = category.isActive
            )
        }

        val subcategoryBackups = subcategories.map { subcategory ->
            SubcategoryBackup(
                id = subcategory.id,
                categoryId = subcategory.categoryId,
                name = subcategory.name,
                description = subcategory.description,
                color = subcategory.color,
                icon = subcategory.icon,
                displayOrder = subcategory.displayOrder,
                isActive = subcategory.isActive
            )
        }

        // The account type is stored as its enum constant name, so any reader of the backup must
        // map the string back by name.
        val accountBackups = accounts.map { account ->
            AccountBackup(
                id = account.id,
                name = account.name,
                accountNumber = account.accountNumber,
                type = account.type.name,
                currency = account.currency,
                balance = account.balance,
                initialBalance = account.initialBalance,
                description = account.description,
                color = account.color,
                icon = account.icon,
                isActive = account.isActive,
                displayOrder = account.displayOrder,
                openAt = account.openAt,
                closedAt = account.closedAt
            )
        }

        // Produces one join row per account and owner pair. An account with owners [a, b] gives
        // two rows and one with no owners gives none, so this count can differ from the account
        // count.
        val accountOwnerBackups = accounts.flatMap { account ->
            account.ownerIds.map { ownerId ->
                AccountOwnerBackup(
                    accountId = account.id,
                    ownerId = ownerId
                )
            }
        }

        // Transaction type and status are also written as enum names. Link fields such as
        // linkedTransactionId and targetAccountId are copied as raw IDs, not nested objects.
        val transactionBackups = transactions.map { transaction ->
            TransactionBackup(
                id = transaction.id,
                accountId = transaction.accountId,
                amount = transaction.amount,
                type = transaction.type.name,
                subcategoryId = transaction.subcategoryId,
                date = transaction.date,
                description = transaction.description,
                notes = transaction.notes,
                tags = transaction.tags,
                linkedTransactionId = transaction.linkedTransactionId,
                targetAccountId = transaction.targetAccountId,
                status = transaction.status.name,
                isReconciled = transaction.isReconciled
            )
        }

        val backupData = BackupData(
            owners = ownerBackups,
            buckets = bucketBackups,
            categories = categoryBackups,
            subcategories = subcategoryBackups,
            accounts = accountBackups,
            accountOwners = accountOwnerBackups,
            transactions = transactionBackups
        )

        // Counts come from the mapped lists, which have the same sizes as the fetched lists
        // because map keeps one output per input. createdAt is the moment of export.
        val metadata = BackupMetadata(
            createdAt = Instant.now(),
            counts = BackupCounts(
                owners = ownerBackups.size,
                buckets = bucketBackups.size,
                categories = categoryBackups.size,
                subcategories = subcategoryBackups.size,
                accounts = accountBackups.size,
                accountOwners = accountOwnerBackups.size,
                transactions = transactionBackups.size
            )
        )

        val backupFile = BackupFile(
            metadata = metadata,
            data = backupData
        )

        // Logs the counts object so each section's size appears in the log.
        log.info("Backup export completed: ${metadata.counts}")
        return backupFile
    }

    /**
     * Serializes the backup to JSON, GZIP-compressed unless [compress] is false
     */
    suspend fun generateBackupJson(compress: Boolean = true): ByteArray {
        val backupFile = exportBackup()
        // The whole backup is serialized into one in-memory byte array before any compression.
        val jsonBytes = objectMapper.writeValueAsBytes(backupFile)

        return if (compress) {
            log.info("Compressing backup with GZIP (original size: ${jsonBytes.size} bytes)")
            val outputStream = ByteArrayOutputStream()
            // use closes the GZIP stream, which flushes the remaining deflate data and writes the
            // trailer. Calling toByteArray only after this block is what yields a complete GZIP
            // stream.
            GZIPOutputStream(outputStream).use { gzip ->
                gzip.write(jsonBytes)
            }
            val compressedBytes = outputStream.toByteArray()
            log.info("Compressed backup size: ${compressedBytes.size} bytes")
            compressedBytes
        } else {
            // With compress set to false, the caller gets the indented JSON bytes unchanged.
            jsonBytes
        }
    }

    /**
     * Gets backup metadata without creating the full backup
     */
    suspend fun getMetadata(): BackupMetadata {
        // Fetches the same full lists as exportBackup, so this call costs about as much as an
        // export in reads. Only the sizes are used.
        val owners = ownerPort.findAll()
        val buckets = bucketPort.findAll()
        val categories = categoryPort.findAll()
        val subcategories = subcategoryPort.findAll()
        val accounts = accountPort.findAll()
        val transactions = transactionPort.findAll()

        // Matches the accountOwners count that exportBackup would produce; for example, accounts
        // with 2, 1 and 0 owners give 3.
        val accountOwnerCount = accounts.sumOf { it.ownerIds.size }

        // createdAt is the time of this call, so it will not equal the timestamp of a later
        // export.
        return BackupMetadata(
            createdAt = Instant.now(),
            counts = BackupCounts(
                owners = owners.size,
                buckets = buckets.size,
                categories = categories.size,
                subcategories = subcategories.size,
                accounts = accounts.size,
                accountOwners = accountOwnerCount,
                transactions = transactions.size
            )
        )
    }
}
