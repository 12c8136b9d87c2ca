/*
 * Suspending contract: send a prompt to a model, get reply text.
 */
package org.alvolia.homie.llm

interface LLMClient {
    suspend fun complete(
        prompt: String,
        systemPrompt: String? = null,
        model: String
    ): String
}
