/*
 * Runs the account actions (create, update, balance change, close, delete) by registering typed
 * handlers with BaseConcept. Each handler checks its request and then calls AccountPort to read or
 * store data. Failures come back as a one-element list holding a COMPLETION result built with
 * withFailure. Bad input is a VALIDATION failure, a missing account a BUSINESS_RULE failure and a
 * null from an update call a TECHNICAL failure. Success goes through success with the account id
 * and, except for delete, the account itself.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate
import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

@Component
class AccountConcept(
    private val accountPort: AccountPort
) : BaseConcept("Account") {

    /**
     * Registration runs once at construction, so each action name is tied to its request type and
     * handler before any invocation arrives.
     */
    init {
        onAction<CreateAccountRequest>("create", "request") { inv, req -> handleCreate(inv, req) }
        onAction<UpdateAccountRequest>("update", "request") { inv, req -> handleUpdate(inv, req) }
        onAction<DeleteAccountRequest>("delete", "request") { inv, req -> handleDelete(inv, req) }
        onAction<UpdateBalanceRequest>("updateBalance", "request") { inv, req -> handleUpdateBalance(inv, req) }
        onAction<CloseAccountRequest>("close", "request") { inv, req -> handleClose(inv, req) }
    }

    private suspend fun handleCreate(inv: ActionInvocation, req: CreateAccountRequest): List<ActionResult> {
        // valueOf needs the exact enum constant name, so any other spelling or case throws, and
        // this becomes an INVALID_TYPE failure before the port is touched.
        val type = try {
            AccountType.valueOf(req.type)
        } catch (e: IllegalArgumentException) {
            return listOf(
                ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                    ActionErrorType.VALIDATION, "INVALID_TYPE", "Invalid account type: ${req.type}"
                )
            )
        }
        // This runs after the type check, so a request with both a bad type and no owners reports
        // only INVALID_TYPE.
        if (req.ownerIds.isEmpty()) {
            return listOf(
                ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                    ActionErrorType.VALIDATION, "OWNERS_REQUIRED", "At least one owner is required"
                )
            )
        }
        // The live balance starts equal to initialBalance, and a missing openAt falls back to
        // today's date.
        val account = Account(
            name = req.name,
            accountNumber = req.accountNumber,
            type = type,
            currency = req.currency,
            balance = req.initialBalance,
            initialBalance = req.initialBalance,
            description = req.description,
            color = req.color,
            icon = req.icon,
            isActive = req.isActive,
            displayOrder = req.displayOrder,
            ownerIds = req.ownerIds,
            openAt = req.openAt ?: LocalDate.now()
        )
        val created = accountPort.create(account)
        // The reply's id is read from the object the port returned.
        return success(inv, mapOf("id" to created.id, "account" to created))
    }

    /**
     * Each non-null request field replaces the stored value, and a null field keeps it.
     */
    private suspend fun handleUpdate(inv: ActionInvocation, req: UpdateAccountRequest): List<ActionResult> {
        val id = req.id ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.VALIDATION, "MISSING_ID", "Account ID is required"
            )
        )

        // The lookup comes before type parsing, so an unknown id is reported as NOT_FOUND even
        // when the type is also invalid.
        val existing = accountPort.findById(id) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.BUSINESS_RULE, "NOT_FOUND", "Account not found with id: $id"
            )
        )

        // The return inside let leaves handleUpdate itself, so an invalid type stops the update
        // and nothing is written.
        val type = req.type?.let {
            try {
                AccountType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                return listOf(
                    ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                        ActionErrorType.VALIDATION, "INVALID_TYPE", "Invalid account type: $it"
                    )
                )
            }
        } ?: existing.type
        // Only an explicit empty list is rejected; a null ownerIds keeps the existing owners.
        if (req.ownerIds?.isEmpty() == true) {
            return listOf(
                ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                    ActionErrorType.VALIDATION, "OWNERS_REQUIRED", "At least one owner is required"
                )
            )
        }

        // The balance is always copied from the stored account, so update never changes it and
        // only updateBalance does. Because null means "keep", closedAt can be set here but never
        // cleared.
        val updated = Account(
            id = id,
            name = req.name ?: existing.name,
            accountNumber = req.accountNumber ?: existing.accountNumber,
            type = type,
            currency = req.currency ?: existing.currency,
            balance = existing.balance,
            initialBalance = req.initialBalance ?: existing.initialBalance,
            description = req.description ?: existing.description,
            color = req.color ?: existing.color,
            icon = req.icon ?: existing.icon,
            isActive = req.isActive ?: existing.isActive,
            displayOrder = req.displayOrder ?: existing.displayOrder,
            ownerIds = req.ownerIds ?: existing.ownerIds,
            openAt = req.openAt ?: existing.openAt,
            closedAt = req.closedAt ?: existing.closedAt
        )
        // A null from the port, even after the account was found, is reported as a TECHNICAL
        // UPDATE_FAILED.
        val result = accountPort.update(updated) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.TECHNICAL, "UPDATE_FAILED", "Failed to update account"
            )
        )
        return success(inv, mapOf("id" to result.id, "account" to result))
    }

    private suspend fun handleUpdateBalance(inv: ActionInvocation, req: UpdateBalanceRequest): List<ActionResult> {
        // There is no separate lookup here: any null from the port is reported as NOT_FOUND.
        val updated = accountPort.updateBalance(req.id, req.balance) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.BUSINESS_RULE, "NOT_FOUND", "Account not found with id: ${req.id}"
            )
        )
        return success(inv, mapOf("id" to updated.id, "account" to updated))
    }

    private suspend fun handleClose(inv: ActionInvocation, req: CloseAccountRequest): List<ActionResult> {
        val existing = accountPort.findById(req.id) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.BUSINESS_RULE, "NOT_FOUND", "Account not found with id: ${req.id}"
            )
        )
        // Closing is refused when closedAt is already set. An account that is inactive but has no
        // closedAt can still be closed.
        if (existing.closedAt != null) {
            return listOf(
                ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                    ActionErrorType.BUSINESS_RULE, "ALREADY_CLOSED", "Account is already closed"
                )
            )
        }
        // The copy keeps every other field, marks the account inactive and stamps the request's
        // date, or today's date if none was given.
        val updated = accountPort.update(
            existing.copy(isActive = false, closedAt = req.closedAt ?: LocalDate.now())
        ) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.TECHNICAL, "UPDATE_FAILED", "Failed to close account"
            )
        )
        return success(inv, mapOf("id" to updated.id, "account" to updated))
    }

    private suspend fun handleDelete(inv: ActionInvocation, req: DeleteAccountRequest): List<ActionResult> {
        // The port call's outcome is not inspected, so the reply echoes the request id whether or
        // not an account existed.
        accountPort.deleteById(req.id)
        return success(inv, mapOf("id" to req.id))
    }
}
