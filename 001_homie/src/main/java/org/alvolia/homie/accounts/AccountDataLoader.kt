/*
 * Imports account rows from a CSV file into the database and reports the outcome as a map instead
 * of throwing. loadFromFile reads the file through parseCsvFile and parseCsvLine into
 * AccountCsvRecord values. It then makes sure the two fixed owners exist via ensureOwnersExist.
 * Inside one reactive transaction it deletes every account and creates one per record through the
 * sync engine's Account create action. Owner creation also goes through the sync engine, but it
 * runs before and outside that transaction, so owners it creates remain even when the account
 * import fails.
 */
package org.alvolia.homie.accounts

import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import org.alvolia.homie.accounts.db.AccountRepository
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.SyncEngine
import org.alvolia.homie.owners.CreateOwnerRequest
import org.alvolia.homie.owners.OwnerPort
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.reactive.TransactionalOperator
import org.springframework.transaction.reactive.executeAndAwait

@Service
class AccountDataLoader(
    private val syncEngine: SyncEngine,
    private val ownerPort: OwnerPort,
    private val accountRepository: AccountRepository,
    private val transactionalOperator: TransactionalOperator
) {
    companion object {
        private val log = LoggerFactory.getLogger(AccountDataLoader::class.java)
    }

    /**
     * Load account data from CSV file
     * Returns a summary of loaded data
     */
    suspend fun loadFromFile(filePath: String): Map<String, Any?> {
        log.info("Loading account data from: $filePath")

        // A missing path returns a failure map at once, before anything is parsed or any owner or
        // account is touched.
        val file = File(filePath)
        if (!file.exists()) {
            return mapOf(
                "success" to false,
                "error" to "File not found: $filePath"
            )
        }

        // Parsing, owner creation and account creation all sit inside this try. Their exceptions,
        // including the one rethrown after a rollback, end in the catch's failure map rather than
        // propagating to the caller.
        try {
            // Parse CSV
            val accountRecords = parseCsvFile(file)
            log.info("Parsed ${accountRecords.size} account records from CSV")

            // Ensure the two default owners exist
            val ownerIdMap = ensureOwnersExist()
            log.info("Owner mapping: $ownerIdMap")

            // Create accounts
            var accountCount = 0
            // The old accounts go only when every new one is created
            transactionalOperator.executeAndAwait {
                // Clear existing accounts
                accountRepository.deleteAll()

                // Each record makes one create call. An exception in any iteration rolls back the
                // whole transaction, so the deleteAll above is undone along with any accounts
                // already created in this run.
                for (record in accountRecords) {
                    // Map owner name to ID; common or unowned accounts belong to both owners
                    val ownerIds = when {
                        // A "Common" owner name, or an ownerId column that parsed as NULL, gives
                        // the account both default owners. Otherwise ownerName must be one of the
                        // two default names, or the !! lookup throws and the whole import fails.
                        record.ownerName == "Common" || record.ownerId == null -> {
                            listOf(ownerIdMap["Alex"]!!, ownerIdMap["Robin"]!!)
                        }
                        else -> {
                            listOf(ownerIdMap[record.ownerName]!!)
                        }
                    }

                    // Validate and map account type
                    val accountType = try {
                        // The CSV value is upper-cased before lookup, so any letter case of a
                        // constant name matches. Any other value maps to OTHER with a warning.
                        AccountType.valueOf(record.type.uppercase())
                    } catch (e: IllegalArgumentException) {
                        log.warn("Unknown account type '${record.type}' for account ${record.name}, defaulting to OTHER")
                        AccountType.OTHER
                    }

                    // Each account gets fixed values: AUD currency, a zero initial balance and an
                    // open date one year before today. The provider column becomes the
                    // description, and the CSV id, allowBudget and allowSummary columns are not
                    // passed on.
                    val createResults = syncEngine.invoke(
                        ActionInvocation(
                            concept = "Account",
                            name = "create",
                            input = mapOf(
                                "request" to CreateAccountRequest(
                                    name = record.name,
                                    type = accountType.name,
                                    currency = "AUD",
                                    initialBalance = BigDecimal.ZERO,
                                    openAt = LocalDate.now().minusYears(1),
                                    ownerIds = ownerIds,
                                    accountNumber = record.accountNumber,
                                    description = record.provider
                                )
                            )
                        )
                    )

                    // An empty result list and a meta status of "FAILED" both abort with an
                    // exception, which triggers the rollback described above.
                    val createResult = createResults.firstOrNull()
                        ?: error("Failed to create account: ${record.name}")
                    if (createResult.meta["status"] == "FAILED") {
                        throw IllegalStateException("Failed to create account ${record.name}: ${createResult.meta}")
                    }
                    // The id is cast from the untyped output map and is only used in the debug log
                    // below.
                    val createdAccountId = createResult.output["id"] as Long
                    log.debug("Created account: ${record.name} (id=$createdAccountId, owners=$ownerIds)")
                    accountCount++
                }
            }

            // This runs only after the transaction has committed; after a rollback the catch block
            // returns without reporting a count.
            log.info("Account data loaded successfully: $accountCount accounts created")

            return mapOf(
                "success" to true,
                "message" to "Account data loaded successfully",
                "counts" to mapOf(
                    "accounts" to accountCount
                ),
                "file" to filePath
            )
        } catch (e: Exception) {
            log.error("Failed to load account data", e)
            return mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error"),
                "stackTrace" to e.stackTraceToString()
            )
        }
    }

    /**
     * Ensure both default owners exist in the database
     */
    private suspend fun ensureOwnersExist(): Map<String, Long> {
        // Owners are matched by exact name. If several owners share a name, associateBy keeps the
        // last one found.
        val existingOwners = ownerPort.findAll().associateBy { it.name }

        val ownerIdMap = mutableMapOf<String, Long>()

        // Ensure the first owner exists
        if ("Alex" !in existingOwners) {
            log.info("Creating owner: Alex")
            val alexCreate = syncEngine.invoke(
                ActionInvocation(
                    concept = "Owner",
                    name = "create",
                    input = mapOf(
                        "request" to CreateOwnerRequest(
                            name = "Alex",
                            color = "#3B82F6"  // Blue
                        )
                    )
                )
            ).firstOrNull()
            // A missing result and a "FAILED" status are handled the same way as in account
            // creation, but here no transaction undoes earlier work.
            val alexResult = alexCreate ?: error("Failed to create owner: Alex")
            if (alexResult.meta["status"] == "FAILED") {
                throw IllegalStateException("Failed to create owner Alex: ${alexResult.meta}")
            }
            val alexId = alexResult.output["id"] as Long
            // The stored id comes from re-reading the owner through ownerPort. If the new owner
            // cannot be found, !! throws.
            ownerIdMap["Alex"] = ownerPort.findById(alexId)!!.id
        } else {
            ownerIdMap["Alex"] = existingOwners["Alex"]!!.id
        }

        // Ensure the second owner exists
        if ("Robin" !in existingOwners) {
            log.info("Creating owner: Robin")
            val robinCreate = syncEngine.invoke(
                ActionInvocation(
                    concept = "Owner",
                    name = "create",
                    input = mapOf(
                        "request" to CreateOwnerRequest(
                            name = "Robin",
                            color = "#EC4899"  // Pink
                        )
                    )
                )
            ).firstOrNull()
            val robinResult = robinCreate ?: error("Failed to create owner: Robin")
            if (robinResult.meta["status"] == "FAILED") {
                throw IllegalStateException("Failed to create owner Robin: ${robinResult.meta}")
            }
            val robinId = robinResult.output["id"] as Long
            // Same create-then-reread steps as for the first owner, so the two branches must stay
            // in step when either one changes.
            ownerIdMap["Robin"] = ownerPort.findById(robinId)!!.id
        } else {
            ownerIdMap["Robin"] = existingOwners["Robin"]!!.id
        }

        // On a normal return the map always holds exactly the two default names as keys, which the
        // !! lookups in loadFromFile rely on.
        return ownerIdMap
    }

    /**
     * Parse CSV file with headers:
     * id,type,name,provider,accountNumber,allowBudget,allowSummary,ownerId,ownerName
     */
    private fun parseCsvFile(file: File): List<AccountCsvRecord> {
        val records = mutableListOf<AccountCsvRecord>()

        // use closes the UTF-8 reader even if parsing throws partway through.
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            var isFirstLine = true

            reader.forEachLine { line ->
                if (isFirstLine) {
                    // The first line is treated as the header and skipped, whatever its content.
                    isFirstLine = false
                    return@forEachLine
                }

                if (line.isBlank()) {
                    return@forEachLine
                }

                val fields = parseCsvLine(line)

                // Rows with fewer than nine fields are dropped silently, and fields beyond the
                // ninth are ignored. The two boolean columns are true only for "True" in any case,
                // and an ownerId of "NULL" in any case becomes null.
                if (fields.size >= 9) {
                    records.add(
                        AccountCsvRecord(
                            id = fields[0],
                            type = fields[1],
                            name = fields[2],
                            provider = fields[3],
                            accountNumber = fields[4],
                            allowBudget = fields[5].equals("True", ignoreCase = true),
                            allowSummary = fields[6].equals("True", ignoreCase = true),
                            ownerId = if (fields[7].equals("NULL", ignoreCase = true)) null else fields[7],
                            ownerName = fields[8]
                        )
                    )
                }
            }
        }

        return records
    }

    /**
     * Parse a CSV line handling comma separation; commas inside double quotes stay in the field
     */
    private fun parseCsvLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        var currentField = StringBuilder()
        var inQuotes = false

        // Example: a,"b,c",,d gives ["a", "b,c", "", "d"]. Quote characters never enter a field,
        // and a doubled quote toggles twice and adds nothing.
        for (char in line) {
            when {
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    fields.add(currentField.toString())
                    currentField = StringBuilder()
                }
                else -> currentField.append(char)
            }
        }

        // The last field is added after the loop, so a trailing comma yields an empty final field,
        // and an empty line yields one empty field.
        fields.add(currentField.toString())

        return fields
    }
}
