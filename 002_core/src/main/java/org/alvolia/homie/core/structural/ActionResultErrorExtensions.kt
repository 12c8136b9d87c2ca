package org.alvolia.homie.core.structural

/**
 * Extensions to ActionResult for convenient error handling.
 * These extension functions provide type-safe helpers for working with ActionResult's error metadata.
 */

/**
 * Get the ActionStatus from the result's metadata.
 * @return The ActionStatus or SUCCESS if not present
 */
fun ActionResult.status(): ActionStatus {
    // A missing, non-string or unknown status name all read as SUCCESS, so a result with empty
    // meta counts as successful.
    val statusStr = meta["status"] as? String
    return statusStr?.let { runCatching { ActionStatus.valueOf(it) }.getOrNull() } ?: ActionStatus.SUCCESS
}

/**
 * Get the ActionError from the result's metadata if present.
 * @return The ActionError or null if no error code is present
 */
fun ActionResult.errorOrNull(): ActionError? {
    // A result has an error only when errorCode is a String; errorType, message and details are
    // ignored without it.
    val errorCode = meta["errorCode"] as? String ?: return null
    val errorTypeStr = meta["errorType"] as? String
    // A missing or unrecognised errorType falls back to TECHNICAL rather than throwing.
    val errorType = errorTypeStr?.let {
        runCatching { ActionErrorType.valueOf(it) }.getOrNull()
    } ?: ActionErrorType.TECHNICAL
    
    return ActionError(
        type = errorType,
        code = errorCode,
        message = meta["errorMessage"] as? String,
        details = (meta["errorDetails"] as? Map<String, Any?>) ?: emptyMap()
    )
}

/**
 * Check if the result indicates success.
 * @return True if status is SUCCESS
 */
fun ActionResult.isSuccess(): Boolean = status() == ActionStatus.SUCCESS

/**
 * Check if the result indicates failure.
 * @return True if status is FAILED
 */
fun ActionResult.isFailure(): Boolean = status() == ActionStatus.FAILED

/**
 * Create a copy of this result with updated status.
 * @param status The new status
 * @return A new ActionResult with the updated status
 */
fun ActionResult.withStatus(status: ActionStatus): ActionResult {
    // The new "status" pair replaces any earlier one; all other meta entries are kept.
    return copy(meta = meta + ("status" to status.name))
}

/**
 * Create a copy of this result with error information added.
 * @param error The error to add
 * @return A new ActionResult with error information
 */
fun ActionResult.withError(error: ActionError): ActionResult {
    // The status is forced to FAILED. A null message is stored as "", so errorOrNull later returns
    // "" rather than null.
    return copy(
        meta = meta + mapOf(
            "status" to ActionStatus.FAILED.name,
            "errorType" to error.type.name,
            "errorCode" to error.code,
            "errorMessage" to (error.message ?: ""),
            "errorDetails" to error.details
        )
    )
}

/**
 * Create a success result from the current result.
 * @return A new ActionResult with SUCCESS status
 */
fun ActionResult.asSuccess(): ActionResult = withStatus(ActionStatus.SUCCESS)

/**
 * Create a failure result from the current result.
 * @param errorType The type of error
 * @param code The error code
 * @param message Optional human-readable message
 * @param details Optional additional details
 * @return A new ActionResult with FAILED status and error information
 */
fun ActionResult.withFailure(
    errorType: ActionErrorType,
    code: String,
    message: String? = null,
    details: Map<String, Any?> = emptyMap()
): ActionResult {
    return withError(
        ActionError(
            type = errorType,
            code = code,
            message = message,
            details = details
        )
    )
}
