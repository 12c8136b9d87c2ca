/*
 * Serves the transaction REST API under /api/transactions, with writes and reads taking different
 * paths. Each write endpoint wraps its request in an ActionInvocation for the "Transaction"
 * concept, passes it to SyncEngine, and turns only the first returned result into a response. No
 * result gives 500, a meta status of "FAILED" gives 400 with the meta map, and anything else gives
 * 200 with the output. Reads bypass the engine and query TransactionPort directly, collecting flow
 * results into lists before filtering and sorting. The controller keeps no state of its own beyond
 * the two injected collaborators.
 */
package org.alvolia.homie.transactions

import java.time.LocalDate
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.SyncEngine
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/transactions")
class TransactionController(
    private val syncEngine: SyncEngine,
    private val transactionPort: TransactionPort
) {
    /**
     * POST /api/transactions
     * Creates a new transaction
     */
    @PostMapping
    suspend fun createTransaction(@RequestBody request: CreateTransactionRequest): ResponseEntity<*> {
        // The concept and name strings pick the action inside the engine, and the request body is
        // passed under the single key "request".
        val invocation = ActionInvocation(
            concept = "Transaction",
            name = "create",
            input = mapOf("request" to request)
        )

        val results = syncEngine.invoke(invocation)
        // Any results after the first are ignored, and an empty list ends in a 500 with no body.
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        // Only the exact string "FAILED" counts as failure, so a missing status or any other value
        // falls through to 200.
        if (result.meta["status"] == "FAILED") {
            // The whole meta map becomes the 400 body, so every entry in it is sent to the client.
            return ResponseEntity.badRequest().body(result.meta)
        }

        return ResponseEntity.ok(result.output)
    }

    /**
     * POST /api/transactions/transfer
     * Creates a transfer between two accounts
     */
    @PostMapping("/transfer")
    suspend fun createTransfer(@RequestBody request: CreateTransferRequest): ResponseEntity<*> {
        // This follows the same flow as create and differs only in the action name
        // "createTransfer".
        val invocation = ActionInvocation(
            concept = "Transaction",
            name = "createTransfer",
            input = mapOf("request" to request)
        )

        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }

        return ResponseEntity.ok(result.output)
    }

    /**
     * PUT /api/transactions/{id}
     * Updates an existing transaction
     */
    @PutMapping("/{id}")
    suspend fun updateTransaction(
        @PathVariable id: Long,
        @RequestBody request: UpdateTransactionRequest
    ): ResponseEntity<*> {
        // The path id replaces any id in the body, so the URL decides the target. For example, PUT
        // /api/transactions/7 with id 3 in the body updates 7.
        val updateRequest = request.copy(id = id)

        val invocation = ActionInvocation(
            concept = "Transaction",
            name = "update",
            input = mapOf("request" to updateRequest)
        )

        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }

        return ResponseEntity.ok(result.output)
    }

    /**
     * PUT /api/transactions/{id}/reconcile
     * Marks a transaction as reconciled
     */
    @PutMapping("/{id}/reconcile")
    suspend fun reconcileTransaction(@PathVariable id: Long): ResponseEntity<*> {
        // Reconcile takes no body, so its request is built from the path id alone.
        val invocation = ActionInvocation(
            concept = "Transaction",
            name = "reconcile",
            input = mapOf("request" to ReconcileTransactionRequest(id))
        )

        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }

        return ResponseEntity.ok(result.output)
    }

    /**
     * DELETE /api/transactions/{id}
     * Deletes a transaction
     */
    @DeleteMapping("/{id}")
    suspend fun deleteTransaction(@PathVariable id: Long): ResponseEntity<*> {
        // Delete also builds its request from the path id alone and returns whatever output the
        // engine reports.
        val invocation = ActionInvocation(
            concept = "Transaction",
            name = "delete",
            input = mapOf("request" to DeleteTransactionRequest(id))
        )

        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }

        return ResponseEntity.ok(result.output)
    }

    /**
     * GET /api/transactions
     * Lists transactions with optional filters
     */
    @GetMapping
    suspend fun listTransactions(
        @RequestParam accountId: Long?,
        @RequestParam subcategoryId: Long?,
        @RequestParam startDate: String?,
        @RequestParam endDate: String?
    ): ResponseEntity<*> {
        // Branch order decides which query runs: any date bound first, then account, then
        // subcategory, then all. For example, accountId=5 with subcategoryId=2 and no dates
        // queries account 5, and the trailing filter keeps only subcategory 2.
        val transactions = when {
            // Date range filter (an open end reaches the first or last possible date)
            startDate != null || endDate != null -> {
                val start = try {
                    // With only endDate given, the start falls back to the earliest ISO date, so
                    // everything up to endDate is returned.
                    LocalDate.parse(startDate ?: "0001-01-01")
                } catch (e: Exception) {
                    // LocalDate.parse accepts ISO yyyy-MM-dd only, and a failure returns 400 from
                    // the handler at once instead of producing a value.
                    return ResponseEntity.badRequest().body(mapOf("error" to "Invalid startDate format"))
                }
                val end = try {
                    LocalDate.parse(endDate ?: "9999-12-31")
                } catch (e: Exception) {
                    return ResponseEntity.badRequest().body(mapOf("error" to "Invalid endDate format"))
                }

                // The account filter is pushed into the range query, while subcategory is not
                // passed here and is applied afterwards by the filter.
                if (accountId != null) {
                    transactionPort.findByAccountAndDateRange(accountId, start, end).toList()
                } else {
                    transactionPort.findByDateRange(start, end).toList()
                }
            }
            // Account filter
            accountId != null -> transactionPort.findByAccountId(accountId).toList()
            // Category filter
            subcategoryId != null -> transactionPort.findBySubcategoryId(subcategoryId).toList()
            // No filters - get all
            else -> transactionPort.findAll().toList()
        }.filter { subcategoryId == null || it.subcategoryId == subcategoryId } // combines with the other filters

        // Sort by date descending
        val sortedTransactions = transactions.sortedByDescending { it.date }

        // The count is taken after filtering and the descending date sort, so it always matches
        // the list that is returned.
        return ResponseEntity.ok(mapOf(
            "transactions" to sortedTransactions,
            "count" to sortedTransactions.size
        ))
    }

    /**
     * GET /api/transactions/{id}
     * Gets a single transaction by ID
     */
    @GetMapping("/{id}")
    suspend fun getTransaction(@PathVariable id: Long): ResponseEntity<*> {
        // A null from the port becomes a 404 with an empty body.
        val transaction = transactionPort.findById(id)
            ?: return ResponseEntity.notFound().build<Any>()

        // Unlike the write endpoints, which return the engine output unwrapped, a single
        // transaction is wrapped under the key "transaction".
        return ResponseEntity.ok(mapOf("transaction" to transaction))
    }
}
