/*
 * Reads a CSV export of transactions, turns each data row into a TransactionRecord, matches
 * account numbers and subcategory names against the accounts and subcategories currently stored,
 * and saves one PENDING staging row per record. loadFromFile drives the flow. parseRecords splits
 * lines with parseCsvLine, and the two lookup maps are then built once and reused for every
 * record. The parsing step and the save loop both append to one warnings list. The summary map
 * reports the counts plus at most the first 100 warnings.
 */
package org.alvolia.homie.transactions

import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.staging.StagingTransactionEntity
import org.alvolia.homie.staging.StagingTransactionRepository
import org.alvolia.homie.subcategories.SubcategoryPort
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Loads transactions from a CSV file into the staging table.
 * Maps account numbers and subcategory names to the ids stored in the database.
 */
@Service
class TransactionDataLoader(
    private val stagingRepository: StagingTransactionRepository,
    private val accountPort: AccountPort,
    private val subcategoryPort: SubcategoryPort
) {
    companion object {
        private val log = LoggerFactory.getLogger(TransactionDataLoader::class.java)
        /**
         * The pattern expects dates such as 2023-04-05, and any other form in the date columns
         * makes LocalDate.parse throw.
         */
        private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }

    /**
     * Loads transactions from a CSV file into the staging table and returns a summary
     * with the loaded and skipped counts and the first warnings.
     */
    suspend fun loadFromFile(filePath: String): Map<String, Any> {
        log.info("Loading transactions to staging from: $filePath")

        val file = File(filePath)
        if (!file.exists()) {
            throw IllegalStateException("File not found: $filePath")
        }

        // The whole file is read into memory at once. The first line is treated as a header, so a
        // file holding only a header passes this check yet yields no records.
        val lines = file.readLines()
        if (lines.isEmpty()) {
            throw IllegalStateException("CSV file is empty")
        }

        val warnings = mutableListOf<String>()

        // Parse data rows, keeping only records with a posted date; a row that does not parse is skipped with a warning
        val records = parseRecords(lines, warnings).filter { it.postedDate != null }
        // Only rows that threw while parsing are counted here. Rows dropped for too few columns,
        // non-numeric ids or a missing posted date leave no warning and are not counted as
        // skipped.
        var skippedCount = warnings.size
        log.info("Parsed ${records.size} over ${lines.size} transaction records")

        // Build account map (by account number)
        val accounts = accountPort.findAll()
        // associateBy keeps the last entity when two accounts share a number, so the later
        // duplicate wins the lookup.
        val accountIdMap = accounts.associateBy { it.accountNumber }
        log.info("Found ${accountIdMap.size} accounts in database")

        // Build subcategory map (by name)
        val subcategories = subcategoryPort.findAll().toList()
        val subcategoryIdMap = subcategories.associateBy { it.name }
        log.info("Found ${subcategoryIdMap.size} subcategories in database")

        var loadedCount = 0

        // Process records and load to staging
        for (record in records) {
            try {
                if (record.transferId != null && record.transferId != "NULL" || record.amount > BigDecimal.ZERO || record.amount < BigDecimal.ZERO) {
                    // Transfers and non-zero amounts are loaded to staging like any other record
                }

                // Map account ID
                val mappedAccountId = if (accountIdMap.containsKey(record.accountNumber)) {
                    accountIdMap[record.accountNumber]!!.id
                } else {
                    // An unknown account does not stop the record. It is still saved with a null
                    // mapped account id, and the warning is added without raising the skipped
                    // count.
                    warnings.add("Account ${record.accountNumber} not found for transaction ${record.txId}")
                    null
                }

                // Map subcategory ID (by name)
                val mappedSubcategoryId = if (record.subcategoryName != null) {
                    // Names must match exactly, case included. A blank name was already turned
                    // into null during parsing, so it takes the null branch below without a
                    // warning.
                    if (subcategoryIdMap.containsKey(record.subcategoryName)) {
                        subcategoryIdMap[record.subcategoryName]!!.id
                    } else {
                        warnings.add("Subcategory ${record.subcategoryName} not found for transaction ${record.txId}")
                        null
                    }
                } else {
                    null
                }

                // A missing external id, description or account number is stored as an empty
                // string, while a missing subcategory name stays null. Every row starts as PENDING
                // for the later review step.
                val stagingTransaction = StagingTransactionEntity(
                    transactionId = record.externalId ?: "",
                    description = record.description ?: "",
                    amount = record.amount,
                    transactionDate = record.txDate,
                    postedDate = record.postedDate,
                    accountNumber = record.accountNumber ?: "",
                    subcategoryName = record.subcategoryName,
                    mappedSubcategoryId = mappedSubcategoryId,
                    mappedAccountId = mappedAccountId,
                    status = "PENDING"
                )

                // Save to staging
                stagingRepository.save(stagingTransaction)
                loadedCount++

            } catch (e: Exception) {
                // A failed save is counted as skipped and gets a warning, so one bad record does
                // not stop the rest of the file.
                skippedCount++
                warnings.add("Error loading transaction ${record.txId}: ${e.message}")
                log.error("Error loading transaction ${record.txId} to staging", e)
            }
        }

        log.info("Loaded $loadedCount transactions to staging, skipped $skippedCount, ${warnings.size} warnings")

        // The log line above counts all warnings, but the response carries at most 100 of them.
        return mapOf(
            "success" to true,
            "loaded" to loadedCount,
            "skipped" to skippedCount,
            "warnings" to warnings.take(100), // Limit to first 100 warnings
            "message" to "Transactions loaded to staging. Use review endpoints to analyze before importing."
        )
    }

    private fun parseRecords(lines: List<String>, warnings: MutableList<String>): List<TransactionRecord> {
        val records = mutableListOf<TransactionRecord>()

        // Skip header line (index 0)
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.isBlank()) continue

            // The continue inside the constructor arguments drops the row when either of the first
            // two columns is not a whole number. A transaction date that LocalDate.parse rejects
            // throws instead and ends in the catch below.
            try {
                val parts = parseCsvLine(line)
                // Twenty columns are needed because fields up to index 19 are read, and column 10
                // is never used.
                if (parts.size < 20) {
                    log.warn("Skipping line $i: insufficient columns (${parts.size})")
                    continue
                }

                // Rows without numeric ids in the first two columns are skipped silently
                records.add(
                    TransactionRecord(
                        txId = parts[0].toLongOrNull() ?: continue,
                        storeId = parts[1].toLongOrNull() ?: continue,
                        accountNumber = parts[2],
                        externalId = parts[3].takeIf { it.isNotBlank() },
                        subcategoryId = parts[4].toLongOrNull(),
                        subcategoryTransferId = parts[5].takeIf { it.isNotBlank() },
                        groupedTransactionId = parts[6].takeIf { it.isNotBlank() },
                        amount = parts[7].toBigDecimalOrNull() ?: BigDecimal.ZERO,
                        txDate = LocalDate.parse(parts[8], dateFormatter),
                        postedDate = try {
                            // A bad or empty posted date becomes null instead of failing the row,
                            // and loadFromFile later filters such records out.
                            LocalDate.parse(parts[9], dateFormatter)
                        } catch (e: Exception) {
                            null
                        },
                        description = parts[11].takeIf { it.isNotBlank() },
                        auditStateId = parts[12].takeIf { it.isNotBlank() },
                        transferId = parts[13].takeIf { it != "NULL" && it.isNotBlank() },
                        subcategoryAuditStateId = parts[14].toLongOrNull(),
                        updatedBy = parts[15].takeIf { it.isNotBlank() },
                        createdBy = parts[16].toLongOrNull(),
                        subcategoryName = parts[17].takeIf { it.isNotBlank() },
                        reviewedBy = parts[18].toLongOrNull(),
                        reviewedAt = parts.getOrNull(19)?.takeIf { it.isNotBlank() }
                    )
                )
            } catch (e: Exception) {
                // Only these failures feed the warnings list and, through its size, the skipped
                // count in loadFromFile.
                warnings.add("Error parsing line $i: ${e.message}")
                log.warn("Error parsing line $i: ${e.message}")
            }
        }

        return records
    }

    /**
     * A quote character only toggles inQuotes and is never copied, so commas inside quotes stay in
     * the field. For example, 1,"Rent, May",x gives 1, Rent, May and x as three fields. A doubled
     * quote toggles twice and leaves no quote in the output.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false

        for (char in line) {
            when {
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    result.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
        }
        // The last field is added after the loop, so a line ending in a comma gives a trailing
        // empty field, and n unquoted commas always give n+1 fields.
        result.add(current.toString())

        return result
    }
}
