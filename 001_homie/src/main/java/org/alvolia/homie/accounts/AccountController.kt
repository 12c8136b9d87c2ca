/*
 * Serves account REST endpoints under /api/accounts along three paths. Writes (create, update,
 * balance update, close, delete) are wrapped in an ActionInvocation and run through SyncEngine.
 * Reads go straight to AccountPort. Balance reconciliation and recalculation go to
 * BalanceReconciliationService. Write handlers look at the engine's first result: a meta status of
 * "FAILED" becomes 400 with the meta map as body, anything else becomes 200 with the output, and
 * no result at all becomes an empty 500. Service-backed handlers turn IllegalArgumentException and
 * date parse errors into 400 and every other exception into 500, each with an {"error": message}
 * body.
 */
package org.alvolia.homie.accounts

import java.time.LocalDate
import java.time.format.DateTimeParseException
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
@RequestMapping("/api/accounts")
class AccountController(
    private val syncEngine: SyncEngine,
    private val accountPort: AccountPort,
    private val balanceReconciliationService: BalanceReconciliationService
) {

    /**
     * Create a new account.
     */
    @PostMapping
    suspend fun createAccount(@RequestBody request: CreateAccountRequest): ResponseEntity<*> {
        // The entity name "Account" and the action name choose what the engine runs; the payload
        // always travels under the single key "request".
        val invocation = ActionInvocation("Account", "create", mapOf("request" to request))
        val results = syncEngine.invoke(invocation)

        // Only the first result is inspected and any later ones are ignored; an empty result list
        // reaches the elvis and yields a bodyless 500.
        return results.firstOrNull()?.let { result ->
            if (result.meta["status"] == "FAILED") {
                ResponseEntity.badRequest().body(result.meta)
            } else {
                ResponseEntity.ok(result.output)
            }
        } ?: ResponseEntity.internalServerError().build<Any>()
    }

    /**
     * Update an existing account.
     */
    @PutMapping("/{id}")
    suspend fun updateAccount(
        @PathVariable id: Long,
        @RequestBody request: UpdateAccountRequest
    ): ResponseEntity<*> {
        // copy(id = id) replaces whatever id the body carried with the path id, so PUT
        // /api/accounts/7 with a body id of 3 still targets account 7.
        val invocation = ActionInvocation("Account", "update", mapOf("request" to request.copy(id = id)))
        val results = syncEngine.invoke(invocation)

        return results.firstOrNull()?.let { result ->
            if (result.meta["status"] == "FAILED") {
                ResponseEntity.badRequest().body(result.meta)
            } else {
                ResponseEntity.ok(result.output)
            }
        } ?: ResponseEntity.internalServerError().build<Any>()
    }

    /**
     * Update account balance.
     */
    @PutMapping("/{id}/balance")
    suspend fun updateBalance(
        @PathVariable id: Long,
        @RequestBody request: UpdateBalanceRequest
    ): ResponseEntity<*> {
        // The path id overrides the body id here too, the same way as in the general update.
        val invocation = ActionInvocation("Account", "updateBalance", mapOf("request" to request.copy(id = id)))
        val results = syncEngine.invoke(invocation)

        return results.firstOrNull()?.let { result ->
            if (result.meta["status"] == "FAILED") {
                ResponseEntity.badRequest().body(result.meta)
            } else {
                ResponseEntity.ok(result.output)
            }
        } ?: ResponseEntity.internalServerError().build<Any>()
    }

    /**
     * Close an account.
     */
    @PutMapping("/{id}/close")
    suspend fun closeAccount(
        @PathVariable id: Long,
        @RequestBody(required = false) request: CloseAccountRequest?
    ): ResponseEntity<*> {
        // The body is optional: when it is absent, closedAt is null, and the id always comes from
        // the path, so only closedAt is read from the body.
        val invocation = ActionInvocation(
            "Account",
            "close",
            mapOf("request" to CloseAccountRequest(id, request?.closedAt))
        )
        val results = syncEngine.invoke(invocation)

        return results.firstOrNull()?.let { result ->
            if (result.meta["status"] == "FAILED") {
                ResponseEntity.badRequest().body(result.meta)
            } else {
                ResponseEntity.ok(result.output)
            }
        } ?: ResponseEntity.internalServerError().build<Any>()
    }

    /**
     * Delete an account.
     */
    @DeleteMapping("/{id}")
    suspend fun deleteAccount(@PathVariable id: Long): ResponseEntity<*> {
        // Delete takes no body; the request is built from the path id alone.
        val invocation = ActionInvocation("Account", "delete", mapOf("request" to DeleteAccountRequest(id)))
        val results = syncEngine.invoke(invocation)

        return results.firstOrNull()?.let { result ->
            if (result.meta["status"] == "FAILED") {
                ResponseEntity.badRequest().body(result.meta)
            } else {
                ResponseEntity.ok(result.output)
            }
        } ?: ResponseEntity.internalServerError().build<Any>()
    }

    /**
     * Get all accounts or filter by type or owner.
     */
    @GetMapping
    suspend fun listAccounts(
        @RequestParam type: String?,
        @RequestParam ownerId: Long?
    ): ResponseEntity<*> {
        // Both query parameters are nullable and therefore optional. The filters do not combine:
        // type wins, so ?type=X&ownerId=5 filters by type only, ownerId applies only when type is
        // absent, and with neither given every account is listed.
        val accounts = when {
            type != null -> {
                val accountType = try {
                    // valueOf needs the exact enum constant name, case included. An unknown name
                    // throws, and the catch returns 400 from the whole handler before any query
                    // runs.
                    AccountType.valueOf(type)
                } catch (e: IllegalArgumentException) {
                    return ResponseEntity.badRequest().body(mapOf("error" to "Invalid account type: $type"))
                }
                // The port's flow is collected fully into a list so that its size can be reported
                // next to it.
                accountPort.findByType(accountType).toList()
            }
            ownerId != null -> {
                accountPort.findByOwnerId(ownerId).toList()
            }
            else -> {
                accountPort.findAll().toList()
            }
        }

        return ResponseEntity.ok(mapOf("accounts" to accounts, "count" to accounts.size))
    }

    /**
     * Get account by ID.
     */
    @GetMapping("/{id}")
    suspend fun getAccount(@PathVariable id: Long): ResponseEntity<*> {
        // A null from the port is answered as 404 with no body.
        val account = accountPort.findById(id)
            ?: return ResponseEntity.notFound().build<Any>()

        return ResponseEntity.ok(mapOf("account" to account))
    }

    /**
     * Reconcile account balance as of a specific date.
     */
    @PostMapping("/{id}/reconcile-balance")
    suspend fun reconcileBalance(
        @PathVariable id: Long,
        @RequestBody request: ReconcileBalanceApiRequest
    ): ResponseEntity<*> {
        return try {
            // LocalDate.parse accepts only ISO-8601 year-month-day text; any other form throws
            // DateTimeParseException and ends up as 400.
            val asOfDate = LocalDate.parse(request.asOfDate)
            val result = balanceReconciliationService.reconcileBalance(
                ReconcileBalanceRequest(
                    accountId = id,
                    asOfDate = asOfDate,
                    knownBalance = request.knownBalance
                )
            )
            ResponseEntity.ok(result)
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(mapOf("error" to e.message))
        } catch (e: DateTimeParseException) {
            ResponseEntity.badRequest().body(mapOf("error" to e.message))
        } catch (e: Exception) {
            ResponseEntity.internalServerError().body(mapOf("error" to e.message))
        }
    }

    /**
     * Get balance at a specific date (preview).
     */
    @GetMapping("/{id}/balance-at-date")
    suspend fun getBalanceAtDate(
        @PathVariable id: Long,
        @RequestParam asOfDate: String
    ): ResponseEntity<*> {
        return try {
            // The date comes from the query string here and follows the same ISO parse rule and
            // error mapping as the reconcile endpoint.
            val date = LocalDate.parse(asOfDate)
            val result = balanceReconciliationService.previewBalanceAtDate(id, date)
            ResponseEntity.ok(result)
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(mapOf("error" to e.message))
        } catch (e: DateTimeParseException) {
            ResponseEntity.badRequest().body(mapOf("error" to e.message))
        } catch (e: Exception) {
            ResponseEntity.internalServerError().body(mapOf("error" to e.message))
        }
    }

    /**
     * Recalculate account balance.
     */
    @PostMapping("/{id}/recalculate-balance")
    suspend fun recalculateBalance(@PathVariable id: Long): ResponseEntity<*> {
        return try {
            // No date is parsed here, so only IllegalArgumentException (400) and the catch-all
            // (500) are needed.
            val result = balanceReconciliationService.recalculateBalance(id)
            ResponseEntity.ok(result)
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(mapOf("error" to e.message))
        } catch (e: Exception) {
            ResponseEntity.internalServerError().body(mapOf("error" to e.message))
        }
    }

    /**
     * Recalculate balances for ALL accounts.
     */
    @PostMapping("/recalculate-all-balances")
    suspend fun recalculateAllBalances(): ResponseEntity<*> {
        return try {
            // Runs across every account in one call; there is no 400 path, so any failure is
            // reported as 500.
            val result = balanceReconciliationService.recalculateAllBalances()
            ResponseEntity.ok(result)
        } catch (e: Exception) {
            ResponseEntity.internalServerError().body(mapOf("error" to e.message))
        }
    }
}
