/*
 * Holds one chat message as a role label and its text.
 */
package org.alvolia.homie.llm

data class LLMMessage(
    val role: String,
    val content: String
)
