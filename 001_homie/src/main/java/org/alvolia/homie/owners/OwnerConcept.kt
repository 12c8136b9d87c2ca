/*
 * Binds the "Owner" concept's create, update and delete actions to handlers that turn each request
 * into a call on OwnerPort. Each handler returns a list of action results. A successful create or
 * update returns the id and the owner, and a successful delete returns only the id. Update loads
 * the stored owner first, so fields the request leaves null keep their stored values.
 */
package org.alvolia.homie.owners

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

@Component
class OwnerConcept(
    private val ownerPort: OwnerPort
) : BaseConcept("Owner") {

    /**
     * Handlers are bound at construction, each pairing an action name with the request type its
     * handler receives.
     */
    init {
        onAction<CreateOwnerRequest>("create", "request") { inv, req ->
            handleCreate(inv, req)
        }
        onAction<UpdateOwnerRequest>("update", "request") { inv, req ->
            handleUpdate(inv, req)
        }
        onAction<DeleteOwnerRequest>("delete", "request") { inv, req ->
            handleDelete(inv, req)
        }
    }

    private suspend fun handleCreate(
        inv: ActionInvocation,
        req: CreateOwnerRequest
    ): List<ActionResult> {
        val owner = ownerPort.create(Owner(name = req.name,
            color = req.color, isActive = req.isActive ))
        return success(inv, mapOf("id" to owner.id, "owner" to owner))
    }

    private suspend fun handleUpdate(
        inv: ActionInvocation,
        req: UpdateOwnerRequest
    ): List<ActionResult> {
        // A missing owner ends the update with a NOT_FOUND business-rule failure before any write
        // is attempted.
        val existing = ownerPort.findById(req.id)
            ?: return listOf(
                ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(
                        ActionErrorType.BUSINESS_RULE, "NOT_FOUND",
                        "Owner not found with id: ${req.id}"
                    )
            )

        val updated = ownerPort.update(
            Owner(
                id = req.id,
                name = req.name ?: existing.name,
                color = req.color ?: existing.color,
                isActive = req.isActive ?: existing.isActive
            )
        ) ?: return listOf(
            ActionResult(concept = name, name = inv.name, type = ActionType.COMPLETION)
                .withFailure(ActionErrorType.TECHNICAL, "UPDATE_FAILED", "Failed to update owner")
        )

        return success(inv, mapOf("id" to updated.id, "owner" to updated))
    }

    private suspend fun handleDelete(
        inv: ActionInvocation,
        req: DeleteOwnerRequest
    ): List<ActionResult> {
        // No lookup precedes the delete, and the result echoes the requested id.
        ownerPort.deleteById(req.id)
        return success(inv, mapOf("id" to req.id))
    }
}
