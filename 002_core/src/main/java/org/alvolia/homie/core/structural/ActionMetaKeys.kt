package org.alvolia.homie.core.structural

/**
 * Shared meta keys for action status and error details.
 */
object ActionMetaKeys {
    /**
     * toStreamEvent reads status under this key, checking meta before output.
     */
    const val STATUS = "status"

    const val ERROR_TYPE = "errorType"
    const val ERROR_CODE = "errorCode"
    const val ERROR_MESSAGE = "errorMessage"
    const val ERROR_DETAILS = "errorDetails"
}
