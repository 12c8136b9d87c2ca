/*
 * Names a model and its messages, with temperature 0.7 and 2000 max tokens by default.
 */
package org.alvolia.homie.llm

data class LLMRequest(
    val model: String,
    val messages: List<LLMMessage>,
    val temperature: Double = 0.7,
    val maxTokens: Int = 2000
)
