/*
 * Exposes HTTP endpoints under /api/categorization/auto-accept for the merchant-to-subcategory
 * mappings. Listing, statistics, adding, updating, deleting, reloading, importing and exporting
 * are passed to AutoAcceptMapService. Most handlers return a map with a "success" flag. Add,
 * update and import turn an IllegalArgumentException into a 400, and every handler turns any other
 * exception into a 500 carrying the message. The run-on-staging endpoint walks every staging
 * transaction and asks the service for a match on each uncategorized description. It marks each
 * match categorized with the returned subcategory id, saves it, and deletes that transaction's
 * categorization candidates through the candidate repository.
 */
package org.alvolia.homie.staging.categorization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.staging.StagingTransactionRepository
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * REST API for managing auto-accept mappings.
 * Allows viewing, adding, updating, and deleting merchant → subcategory mappings.
 */
@RestController
@RequestMapping("/api/categorization/auto-accept")
class AutoAcceptMapController(
    private val autoAcceptMapService: AutoAcceptMapService,
    private val objectMapper: ObjectMapper,
    private val stagingRepo: StagingTransactionRepository,
    private val candidateRepo: CategorizationCandidateRepository
) {
    /**
     * The logger is keyed on the runtime class and is used by every handler for warn, error, info
     * and debug output.
     */
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Get all auto-accept mappings with statistics.
     */
    @GetMapping("/mappings")
    suspend fun getAllMappings(): ResponseEntity<*> {
        // A failure in the service becomes a 500. A null exception message is replaced with
        // "Unknown error", so the error field in this branch is never null.
        return try {
            val mappingsWithStats = autoAcceptMapService.getMappingsWithStats()
            ResponseEntity.ok(mapOf(
                "success" to true,
                "mappings" to mappingsWithStats
            ))
        } catch (e: Exception) {
            log.error("Failed to get auto-accept mappings", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Get statistics summary for auto-accept system.
     */
    @GetMapping("/statistics")
    suspend fun getStatistics(): ResponseEntity<*> {
        return try {
            val stats = autoAcceptMapService.getStatisticsSummary()
            ResponseEntity.ok(mapOf(
                "success" to true,
                "statistics" to stats
            ))
        } catch (e: Exception) {
            log.error("Failed to get auto-accept statistics", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Add a new manual mapping.
     *
     * POST /api/categorization/auto-accept/mappings
     * {
     *   "merchant": "Amazon",
     *   "subcategory": "Online Shopping"
     * }
     */
    @PostMapping("/mappings")
    suspend fun addMapping(@RequestBody request: AddMappingRequest): ResponseEntity<*> {
        return try {
            // The return inside the try leaves the function at once with a 400. isBlank also
            // rejects whitespace-only input such as "   ", not just the empty string.
            if (request.merchant.isBlank()) {
                return ResponseEntity.badRequest().body(mapOf(
                    "success" to false,
                    "error" to "Merchant keyword cannot be empty"
                ))
            }
            if (request.subcategory.isBlank()) {
                return ResponseEntity.badRequest().body(mapOf(
                    "success" to false,
                    "error" to "Subcategory cannot be empty"
                ))
            }

            // If the service rejects the input with an IllegalArgumentException, the first catch
            // turns it into a 400. The response echoes merchant and subcategory exactly as they
            // arrived in the request.
            autoAcceptMapService.addMapping(request.merchant, request.subcategory)
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Mapping added successfully",
                "merchant" to request.merchant,
                "subcategory" to request.subcategory
            ))
        } catch (e: IllegalArgumentException) {
            log.warn("Failed to add auto-accept mapping: ${e.message}")
            // Unlike the 500 branch, e.message is not defaulted here, so the "error" value in a
            // 400 body can be null.
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to e.message
            ))
        } catch (e: Exception) {
            log.error("Failed to add auto-accept mapping", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Update an existing mapping's subcategory.
     *
     * PUT /api/categorization/auto-accept/mappings/{merchant}
     * {
     *   "newSubcategory": "Shopping"
     * }
     */
    @PutMapping("/mappings/{merchant}")
    suspend fun updateMapping(
        @PathVariable merchant: String,
        @RequestBody request: UpdateMappingRequest
    ): ResponseEntity<*> {
        // Only the new subcategory is checked for blankness. The merchant path variable goes to
        // the service unchecked.
        return try {
            if (request.newSubcategory.isBlank()) {
                return ResponseEntity.badRequest().body(mapOf(
                    "success" to false,
                    "error" to "Subcategory cannot be empty"
                ))
            }

            // An IllegalArgumentException from the service gives a 400, and anything else gives a
            // 500, the same as in addMapping.
            autoAcceptMapService.updateMapping(merchant, request.newSubcategory)
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Mapping updated successfully",
                "merchant" to merchant,
                "subcategory" to request.newSubcategory
            ))
        } catch (e: IllegalArgumentException) {
            log.warn("Failed to update auto-accept mapping: ${e.message}")
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to e.message
            ))
        } catch (e: Exception) {
            log.error("Failed to update auto-accept mapping", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Delete a mapping.
     *
     * DELETE /api/categorization/auto-accept/mappings/{merchant}
     */
    @DeleteMapping("/mappings/{merchant}")
    suspend fun deleteMapping(@PathVariable merchant: String): ResponseEntity<*> {
        return try {
            // There is no IllegalArgumentException branch here, so every failure from
            // removeMapping, whatever its cause, is reported as a 500.
            autoAcceptMapService.removeMapping(merchant)
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Mapping deleted successfully",
                "merchant" to merchant
            ))
        } catch (e: Exception) {
            log.error("Failed to delete auto-accept mapping", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Reload mappings.
     *
     * POST /api/categorization/auto-accept/reload
     */
    @PostMapping("/reload")
    suspend fun reloadMappings(): ResponseEntity<*> {
        return try {
            // The service is asked to rebuild its map. The controller holds no copy of the
            // mappings, so later calls see whatever the service loaded.
            autoAcceptMapService.reloadMap()
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Mappings reloaded successfully"
            ))
        } catch (e: Exception) {
            log.error("Failed to reload auto-accept mappings", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Import mappings from JSON config.
     *
     * POST /api/categorization/auto-accept/import
     * [Body: JSON config]
     */
    @PostMapping("/import")
    suspend fun importMappings(@RequestBody configJson: String): ResponseEntity<*> {
        return try {
            // The body arrives as a raw String and is parsed with the injected ObjectMapper into
            // AutoAcceptMapConfig. Jackson parse and mapping errors are IOException subtypes, not
            // IllegalArgumentException, so malformed JSON reaches the generic branch and returns
            // 500.
            val config: AutoAcceptMapConfig = objectMapper.readValue(configJson)
            autoAcceptMapService.importMappings(config)
            // The "imported" count is the number of entries in the parsed config. It does not come
            // from anything the service returns.
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Mappings imported successfully",
                "imported" to config.mappings.size
            ))
        } catch (e: IllegalArgumentException) {
            log.warn("Failed to import auto-accept mappings: ${e.message}")
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to e.message
            ))
        } catch (e: Exception) {
            log.error("Failed to import auto-accept mappings", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Export all mappings as JSON config.
     *
     * GET /api/categorization/auto-accept/export
     */
    @GetMapping("/export")
    suspend fun exportMappings(): ResponseEntity<*> {
        return try {
            val config = autoAcceptMapService.exportMappings()
            // On success the config object itself is the body, with no "success" wrapper. Clients
            // therefore get the config shape on success and the wrapper map only on failure.
            ResponseEntity.ok(config)
        } catch (e: Exception) {
            log.error("Failed to export auto-accept mappings", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Run auto-accept on all existing staging transactions.
     * This will retroactively apply auto-accept rules and remove candidates for matched transactions.
     *
     * POST /api/categorization/auto-accept/test/run-on-staging
     */
    @PostMapping("/test/run-on-staging")
    suspend fun runAutoAcceptOnStaging(): ResponseEntity<*> {
        return try {
            log.info("Running auto-accept test on staging transactions...")

            // Every staging row is collected from the flow into a list before the loop.
            // stagingTxs.size is reported as totalStaging, which counts categorized rows as well.
            val stagingTxs = stagingRepo.findAll().toList()
            var processed = 0
            var autoAccepted = 0
            var candidatesDeleted = 0
            val acceptedTransactions = mutableListOf<Map<String, Any?>>()

            // Already-categorized transactions are skipped before processed is incremented. For
            // example, 10 staging rows with 3 already categorized give totalStaging 10 and
            // processed 7.
            for (tx in stagingTxs) {
                // Skip already categorized transactions
                if (tx.categorized) continue

                processed++

                val subcategoryId = autoAcceptMapService.findMatch(tx.description)
                // A null result means no mapping matched the description. Such a transaction is
                // neither changed nor saved, and its candidates are kept.
                if (subcategoryId != null) {
                    // Mark as auto-accepted
                    tx.mappedSubcategoryId = subcategoryId
                    tx.categorized = true
                    // The transaction is saved with its new subcategory and categorized flag
                    // before any of its candidates are deleted.
                    stagingRepo.save(tx)

                    // Delete all candidates for this transaction
                    val existingCandidates = candidateRepo.findByStagingTxId(tx.id!!).toList()
                    // Candidates are deleted one at a time, and each deletion increments the
                    // overall counter. For example, two matched transactions with 3 and 0
                    // candidates give candidatesDeleted 3.
                    for (candidate in existingCandidates) {
                        candidateRepo.delete(candidate)
                        candidatesDeleted++
                    }

                    // autoAccepted counts matched transactions. Each entry in acceptedTransactions
                    // records how many candidates were removed for that single transaction.
                    autoAccepted++
                    acceptedTransactions.add(mapOf(
                        "id" to tx.id,
                        "description" to tx.description,
                        "subcategoryId" to subcategoryId,
                        "candidatesRemoved" to existingCandidates.size
                    ))

                    // The debug line repeats the per-transaction detail that is also returned in
                    // acceptedTransactions.
                    log.debug("Auto-accepted staging tx ${tx.id}: ${tx.description} \u2192 subcategoryId $subcategoryId (removed ${existingCandidates.size} candidates)")
                }
            }

            // The totals are logged once after the loop, and the same values are returned in the
            // response below.
            log.info("Auto-accept test complete: processed=$processed, autoAccepted=$autoAccepted, candidatesDeleted=$candidatesDeleted")

            // The counters satisfy autoAccepted ≤ processed ≤ totalStaging. candidatesDeleted
            // equals the sum of candidatesRemoved over acceptedTransactions.
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Auto-accept test completed",
                "totalStaging" to stagingTxs.size,
                "processed" to processed,
                "autoAccepted" to autoAccepted,
                "candidatesDeleted" to candidatesDeleted,
                "acceptedTransactions" to acceptedTransactions
            ))

        } catch (e: Exception) {
            log.error("Failed to run auto-accept test on staging", e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * This is the body of POST /mappings. addMapping rejects either field when blank before the
     * service is called.
     */
    data class AddMappingRequest(
        val merchant: String,
        val subcategory: String
    )

    /**
     * This is the body of PUT /mappings/{merchant}. It carries only the replacement subcategory,
     * because the merchant key comes from the path.
     */
    data class UpdateMappingRequest(
        val newSubcategory: String
    )
}
