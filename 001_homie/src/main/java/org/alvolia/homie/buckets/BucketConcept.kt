/*
 * Turns create, update and delete bucket requests into calls on a BucketPort and answers each with
 * action results. The three handlers are registered in init through onAction, all with "request"
 * as the second argument. Create and update build a Bucket, pass it to the port and return success
 * with the id and the stored bucket. Update first loads the existing bucket so that absent request
 * fields keep their stored values. Failures come back as failed COMPLETION results, not as
 * exceptions.
 */
package org.alvolia.homie.buckets

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.BaseConcept
import org.alvolia.homie.core.structural.withFailure
import org.springframework.stereotype.Component

@Component
class BucketConcept(
    private val bucketPort: BucketPort
) : BaseConcept("Bucket") {

    init {
        // Create bucket on request
        onAction<CreateBucketRequest>("create", "request") { inv, req ->
            handleCreate(inv, req)
        }

        // Update bucket on request
        onAction<UpdateBucketRequest>("update", "request") { inv, req ->
            handleUpdate(inv, req)
        }

        // Delete bucket on request
        onAction<DeleteBucketRequest>("delete", "request") { inv, req ->
            handleDelete(inv, req)
        }
    }

    private suspend fun handleCreate(
        inv: ActionInvocation,
        req: CreateBucketRequest
    ): List<ActionResult> {
        // The Bucket is built without an id, so the id in the reply comes from the bucket the port
        // returns.
        val bucket = bucketPort.create(
            Bucket(
                name = req.name,
                description = req.description,
                color = req.color,
                icon = req.icon,
                displayOrder = req.displayOrder,
                isActive = req.isActive
            )
        )

        return success(inv, mapOf(
            "id" to bucket.id,
            "bucket" to bucket
        ))
    }

    private suspend fun handleUpdate(
        inv: ActionInvocation,
        req: UpdateBucketRequest
    ): List<ActionResult> {
        // An unknown id ends the call with a BUSINESS_RULE failure result, and no update is
        // attempted.
        val existing = bucketPort.findById(req.id) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.BUSINESS_RULE,
                "NOT_FOUND",
                "Bucket not found with id: ${req.id}"
            )
        )

        // Each null request field falls back to the stored value, so a field cannot be cleared to
        // null here. For example, a request with only color set changes the color and keeps the
        // other five fields. A null from update gives a TECHNICAL failure, separate from not
        // found.
        val updated = bucketPort.update(
            Bucket(
                id = req.id,
                name = req.name ?: existing.name,
                description = req.description ?: existing.description,
                color = req.color ?: existing.color,
                icon = req.icon ?: existing.icon,
                displayOrder = req.displayOrder ?: existing.displayOrder,
                isActive = req.isActive ?: existing.isActive
            )
        ) ?: return listOf(
            ActionResult(name, inv.name, ActionType.COMPLETION).withFailure(
                ActionErrorType.TECHNICAL,
                "UPDATE_FAILED",
                "Failed to update bucket"
            )
        )

        return success(inv, mapOf(
            "id" to updated.id,
            "bucket" to updated
        ))
    }

    private suspend fun handleDelete(
        inv: ActionInvocation,
        req: DeleteBucketRequest
    ): List<ActionResult> {
        // No lookup happens first, and the reply carries the requested id rather than any value
        // from the port.
        bucketPort.deleteById(req.id)

        return success(inv, mapOf(
            "id" to req.id
        ))
    }
}
