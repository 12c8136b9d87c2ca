/*
 * Turns create, transfer, update, reconcile and delete actions into calls on TransactionPort,
 * after checking enum values and transfer rules. Each handler either returns one COMPLETION result
 * marked with withFailure, or returns through success with a map of ids and the stored
 * transaction. The only state is the injected port, so every handler reads fresh data through it.
 * Transfers are the one multi-step flow: two legs are created in order and then cross-linked, and
 * plain create and update refuse to make or unmake a transfer.
 */
package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate
import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

/**
 * Transaction concept — thin orchestration over TransactionPort.
 * Only transaction-specific business rules: valid enum values
 * and transfer-specific handling.
 */
@Component
class TransactionConcept(
    private val transactionPort: TransactionPort
) : BaseConcept("Transaction") {

    /**
     * Each handler is bound to an action name and a "request" parameter, and its lambda receives
     * the invocation and the request as the listed type.
     */
    init {
        onAction<CreateTransactionRequest>("create", "request") { inv, req ->
            handleCreate(inv, req)
        }

        onAction<CreateTransferRequest>("createTransfer", "request") { inv, req ->
            handleCreateTransfer(inv, req)
        }

        onAction<UpdateTransactionRequest>("update", "request") { inv, req ->
            handleUpdate(inv, req)
        }

        onAction<DeleteTransactionRequest>("delete", "request") { inv, req ->
            handleDelete(inv, req)
        }

        onAction<ReconcileTransactionRequest>("reconcile", "request") { inv, req ->
            handleReconcile(inv, req)
        }
    }

    /**
     * A failed enum parse returns a VALIDATION failure at once, so nothing reaches the port on bad
     * input.
     */
    private suspend fun handleCreate(
        inv: ActionInvocation,
        req: CreateTransactionRequest
    ): List<ActionResult> {
        val type = try {
            // valueOf needs the exact constant name, so a value differing only in case is rejected
            // as INVALID_TYPE.
            TransactionType.valueOf(req.type)
        } catch (e: IllegalArgumentException) {
            return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.VALIDATION, "INVALID_TYPE", "Invalid transaction type: ${req.type}")
            )
        }

        // Transfers need two linked legs, which only handleCreateTransfer builds.
        if (type == TransactionType.TRANSFER) {
            return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.VALIDATION, "USE_TRANSFER_ACTION", "Use createTransfer action for transfer transactions")
            )
        }

        // The status is optional: null becomes PENDING, while a present but unknown value fails
        // instead of falling back.
        val status = req.status?.let {
            try { TransactionStatus.valueOf(it) }
            catch (e: IllegalArgumentException) {
                return listOf(
                    ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                        .withFailure(ActionErrorType.VALIDATION, "INVALID_STATUS", "Invalid transaction status: $it")
                )
            }
        } ?: TransactionStatus.PENDING

        // LocalDate.now() uses the JVM default time zone, so a request without a date gets the
        // server's current day.
        val date = req.date ?: LocalDate.now()

        val transaction = Transaction(
            accountId = req.accountId,
            amount = req.amount,
            type = type,
            subcategoryId = req.subcategoryId,
            date = date,
            description = req.description,
            notes = req.notes,
            tags = req.tags,
            status = status,
            isReconciled = req.isReconciled
        )

        // The id is set by the port, and the response reads it from the returned object, not from
        // the request.
        val created = transactionPort.create(transaction)

        return success(inv, mapOf(
            "id" to created.id,
            "accountId" to created.accountId,
            "transaction" to created
        ))
    }

    private suspend fun handleCreateTransfer(
        inv: ActionInvocation,
        req: CreateTransferRequest
    ): List<ActionResult> {
        // The amount must be strictly positive because the sign is set here, so zero and negative
        // values are rejected.
        if (req.amount <= BigDecimal.ZERO) {
            return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.VALIDATION, "INVALID_AMOUNT", "Amount must be positive")
            )
        }

        val date = req.date ?: LocalDate.now()

        // For an amount of 50, the outgoing leg stores -50 on fromAccountId and points at
        // toAccountId as its target.
        val outgoing = Transaction(
            accountId = req.fromAccountId,
            amount = req.amount.negate(),
            type = TransactionType.TRANSFER,
            date = date,
            description = req.description,
            notes = req.notes,
            targetAccountId = req.toAccountId,
            status = TransactionStatus.PENDING
        )
        // The outgoing leg is stored first so its generated id can be written into the incoming
        // leg's linkedTransactionId.
        val createdOutgoing = transactionPort.create(outgoing)

        // The incoming leg mirrors the outgoing one, storing +50 on toAccountId with fromAccountId
        // as its target.
        val incoming = Transaction(
            accountId = req.toAccountId,
            amount = req.amount,
            type = TransactionType.TRANSFER,
            date = date,
            description = req.description,
            notes = req.notes,
            linkedTransactionId = createdOutgoing.id,
            targetAccountId = req.fromAccountId,
            status = TransactionStatus.PENDING
        )
        val createdIncoming = transactionPort.create(incoming)

        // The outgoing leg has no incoming id until the incoming leg exists, so it is linked by a
        // second write. If update returns null, the response falls back to the unlinked outgoing
        // leg.
        val linkedOutgoing = transactionPort.update(createdOutgoing.copy(linkedTransactionId = createdIncoming.id)) ?: createdOutgoing

        // The ids come from the legs the port returned, so outgoingId and incomingId are the
        // stored ids.
        return success(inv, mapOf(
            "outgoingId" to createdOutgoing.id,
            "incomingId" to createdIncoming.id,
            "fromAccountId" to createdOutgoing.accountId,
            "toAccountId" to createdIncoming.accountId,
            "outgoing" to linkedOutgoing,
            "incoming" to createdIncoming
        ))
    }

    /**
     * The update is a partial merge: each null request field keeps the existing value, so no field
     * can be cleared to null through this action.
     */
    private suspend fun handleUpdate(
        inv: ActionInvocation,
        req: UpdateTransactionRequest
    ): List<ActionResult> {
        val existing = transactionPort.findById(req.id)
            ?: return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.BUSINESS_RULE, "NOT_FOUND", "Transaction not found with id: ${req.id}")
            )

        val type = req.type?.let {
            try { TransactionType.valueOf(it) }
            catch (e: IllegalArgumentException) {
                return listOf(
                    ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                        .withFailure(ActionErrorType.VALIDATION, "INVALID_TYPE", "Invalid transaction type: $it")
                )
            }
        } ?: existing.type
        // A transfer leg stays a transfer and a normal transaction does not become one, as on create
        if ((type == TransactionType.TRANSFER) != (existing.type == TransactionType.TRANSFER)) {
            return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.VALIDATION, "USE_TRANSFER_ACTION", "Use createTransfer action for transfer transactions")
            )
        }

        val status = req.status?.let {
            try { TransactionStatus.valueOf(it) }
            catch (e: IllegalArgumentException) {
                return listOf(
                    ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                        .withFailure(ActionErrorType.VALIDATION, "INVALID_STATUS", "Invalid transaction status: $it")
                )
            }
        } ?: existing.status

        // The link and target fields always come from the stored record, so an update cannot break
        // the pairing between transfer legs.
        val updated = Transaction(
            id = req.id,
            accountId = req.accountId ?: existing.accountId,
            amount = req.amount ?: existing.amount,
            type = type,
            subcategoryId = req.subcategoryId ?: existing.subcategoryId,
            date = req.date ?: existing.date,
            description = req.description ?: existing.description,
            notes = req.notes ?: existing.notes,
            tags = req.tags ?: existing.tags,
            linkedTransactionId = existing.linkedTransactionId,
            targetAccountId = existing.targetAccountId,
            status = status,
            isReconciled = req.isReconciled ?: existing.isReconciled
        )

        // A null from update counts as a TECHNICAL failure here, unlike the not-found case above,
        // which is a BUSINESS_RULE failure.
        val result = transactionPort.update(updated)
            ?: return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.TECHNICAL, "UPDATE_FAILED", "Failed to update transaction")
            )

        return success(inv, mapOf(
            "id" to result.id,
            "accountId" to result.accountId,
            "transaction" to result
        ))
    }

    private suspend fun handleReconcile(
        inv: ActionInvocation,
        req: ReconcileTransactionRequest
    ): List<ActionResult> {
        val existing = transactionPort.findById(req.id)
            ?: return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.BUSINESS_RULE, "NOT_FOUND", "Transaction not found with id: ${req.id}")
            )

        // Both the status and the boolean flag are set, so they cannot disagree after this call,
        // even if the transaction was already reconciled.
        val updated = existing.copy(
            status = TransactionStatus.RECONCILED,
            isReconciled = true
        )
        val result = transactionPort.update(updated)
            ?: return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(ActionErrorType.TECHNICAL, "UPDATE_FAILED", "Failed to reconcile transaction")
            )

        return success(inv, mapOf(
            "id" to result.id,
            "transaction" to result
        ))
    }

    private suspend fun handleDelete(
        inv: ActionInvocation,
        req: DeleteTransactionRequest
    ): List<ActionResult> {
        // The account id is read before deletion because it can no longer be looked up afterwards.
        // It is null when the id does not exist.
        val accountId = transactionPort.findById(req.id)?.accountId
        // Delete is called and success is returned even when the lookup found nothing, so deleting
        // a missing id reports success with a null accountId.
        transactionPort.deleteById(req.id)
        return success(inv, mapOf(
            "id" to req.id,
            "accountId" to accountId
        ))
    }
}
