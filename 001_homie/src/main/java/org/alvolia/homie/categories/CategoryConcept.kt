/*
 * Turns create, update and delete requests for categories into CategoryPort calls and returns each
 * outcome as a list of action results. The handlers are registered in the init block, so they
 * exist once the component is built. Each handler replies either through success or through a
 * COMPLETION result marked as failed. Only update reads the stored record before writing.
 */
package org.alvolia.homie.categories

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

@Component
class CategoryConcept(
    private val categoryPort: CategoryPort
) : BaseConcept("Category") {

    /**
     * Each registration pairs an action name and "request" with the expected request type, and the
     * lambda forwards to the matching private handler.
     */
    init {
        onAction<CreateCategoryRequest>("create", "request") { inv, req ->
            handleCreate(inv, req)
        }

        onAction<UpdateCategoryRequest>("update", "request") { inv, req ->
            handleUpdate(inv, req)
        }

        onAction<DeleteCategoryRequest>("delete", "request") { inv, req ->
            handleDelete(inv, req)
        }
    }

    private suspend fun handleCreate(
        inv: ActionInvocation,
        req: CreateCategoryRequest
    ): List<ActionResult> {
        // The id keeps its default 0, and the reply's id comes from the record the port returns.
        val category = Category(
            bucketId = req.bucketId,
            name = req.name,
            description = req.description,
            color = req.color,
            icon = req.icon,
            displayOrder = req.displayOrder,
            isActive = req.isActive
        )

        val createdCategory = categoryPort.create(category)
        return success(inv, mapOf(
            "id" to createdCategory.id,
            "category" to createdCategory
        ))
    }

    private suspend fun handleUpdate(
        inv: ActionInvocation,
        req: UpdateCategoryRequest
    ): List<ActionResult> {
        val existingCategory = categoryPort.findById(req.id)
        
        // When no record is found, the update stops before any write and returns a business-rule
        // NOT_FOUND failure that carries the requested id.
        if (existingCategory == null) {
            return listOf(
                ActionResult(concept = this.name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(
                        errorType = ActionErrorType.BUSINESS_RULE,
                        code = "NOT_FOUND",
                        message = "Category not found with id: ${req.id}"
                    )
            )
        }

        // Fields missing from the request keep their stored values
        val category = Category(
            id = req.id,
            bucketId = req.bucketId ?: existingCategory.bucketId,
            name = req.name ?: existingCategory.name,
            description = req.description ?: existingCategory.description,
            color = req.color ?: existingCategory.color,
            icon = req.icon ?: existingCategory.icon,
            displayOrder = req.displayOrder ?: existingCategory.displayOrder,
            isActive = req.isActive ?: existingCategory.isActive
        )

        // Because null means "keep the stored value", a request cannot clear description, color or
        // icon; for example, a stored color "red" with a null request color stays "red".
        val updatedCategory = categoryPort.update(category)
        
        // A null reply from the port is treated as a failed write and classed TECHNICAL, unlike
        // the not-found case above.
        if (updatedCategory == null) {
            return listOf(
                ActionResult(concept = this.name, name = inv.name, type = ActionType.COMPLETION)
                    .withFailure(
                        errorType = ActionErrorType.TECHNICAL,
                        code = "UPDATE_FAILED",
                        message = "Failed to update category"
                    )
            )
        }

        return success(inv, mapOf(
            "id" to updatedCategory.id,
            "category" to updatedCategory
        ))
    }

    private suspend fun handleDelete(
        inv: ActionInvocation,
        req: DeleteCategoryRequest
    ): List<ActionResult> {
        // The port call's outcome is not checked, so the reply echoes the requested id whether or
        // not a record existed.
        categoryPort.deleteById(req.id)
        return success(inv, mapOf("id" to req.id))
    }
}
