/*
 * Holds the error type, code and message used to build failed results.
 */
package org.alvolia.homie.core.structural

data class ConceptErrorDescriptor(
    val type: ActionErrorType,
    val code: String,
    val message: String
)
