/*
 * Handles create, update and delete requests for subcategories and delegates all storage to the
 * port. Each handler returns action results: success data with the id, plus the record for create
 * and update, or a single completion result marked as failed. Update loads the existing record
 * first so that fields the request leaves out keep their stored values.
 */
package org.alvolia.homie.subcategories

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

@Component
class SubcategoryConcept(
  private val subcategoryPort: SubcategoryPort,
) : BaseConcept("Subcategory") {

  /**
   * Each action name is bound to its request class and handler when the component is constructed.
   */
  init {
    onAction<CreateSubcategoryRequest>("create", "request") { inv, req -> handleCreate(inv, req) }
    onAction<UpdateSubcategoryRequest>("update", "request") { inv, req -> handleUpdate(inv, req) }
    onAction<DeleteSubcategoryRequest>("delete", "request") { inv, req -> handleDelete(inv, req) }
  }

  private suspend fun handleCreate(
    inv: ActionInvocation,
    req: CreateSubcategoryRequest,
  ): List<ActionResult> {
    // No id is passed in, so the id in the result is the one on the record the port returns.
    val subcategory = subcategoryPort.create(
      Subcategory(
        categoryId = req.categoryId,
        name = req.name,
        description = req.description,
        color = req.color,
        icon = req.icon,
        displayOrder = req.displayOrder,
        isActive = req.isActive,
      ),
    )

    return success(
      inv,
      mapOf("id" to subcategory.id, "subcategory" to subcategory),
    )
  }

  private suspend fun handleUpdate(
    inv: ActionInvocation,
    req: UpdateSubcategoryRequest,
  ): List<ActionResult> {
    // A missing record gives one BUSINESS_RULE failure with code NOT_FOUND, and no update is
    // attempted.
    val existing = subcategoryPort.findById(req.id)
      ?: return listOf(
        ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
          ActionErrorType.BUSINESS_RULE,
          "NOT_FOUND",
          "Subcategory not found with id: ${req.id}",
        ),
      )

    // Null request fields fall back to stored values, so a field cannot be cleared to null here.
    // For example, a null name with a stored name of "Tools" keeps "Tools".
    val updated = subcategoryPort.update(
      Subcategory(
        id = req.id,
        categoryId = req.categoryId ?: existing.categoryId,
        name = req.name ?: existing.name,
        description = req.description ?: existing.description,
        color = req.color ?: existing.color,
        icon = req.icon ?: existing.icon,
        displayOrder = req.displayOrder ?: existing.displayOrder,
        isActive = req.isActive ?: existing.isActive,
      ),
    ) ?: return listOf(
      ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
        ActionErrorType.TECHNICAL,
        "UPDATE_FAILED",
        "Failed to update subcategory",
      ),
    )

    return success(
      inv,
      mapOf("id" to updated.id, "subcategory" to updated),
    )
  }

  private suspend fun handleDelete(
    inv: ActionInvocation,
    req: DeleteSubcategoryRequest,
  ): List<ActionResult> {
    // The delete outcome is not inspected, so success echoes the requested id in every case.
    subcategoryPort.deleteById(req.id)
    return success(inv, mapOf("id" to req.id))
  }
}
