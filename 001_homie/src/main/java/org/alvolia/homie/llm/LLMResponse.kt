/*
 * Holds completion results as a list of choices, each wrapping message content text.
 */
package org.alvolia.homie.llm

data class LLMResponse(
    val choices: List<Choice>
) {
    data class Choice(
        val message: Message
    )

    data class Message(
        val content: String
    )
}
