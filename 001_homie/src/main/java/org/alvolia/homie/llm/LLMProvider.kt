/*
 * Picks the client and model for an LLM call from per-operation settings in LLMConfiguration.
 * complete asks getClient for the provider's client, asks getModel for the model name, and passes
 * the prompt, optional system prompt and model to that client. Both lookups read the same
 * operation settings, so each call uses one setting's provider and model together.
 */
package org.alvolia.homie.llm

import org.springframework.stereotype.Service

@Service
class LLMProvider(
    private val llmConfiguration: LLMConfiguration,
    private val openRouterClient: OpenRouterClient,
    private val ollamaClient: OllamaClient
) {
    fun getClient(operationType: LLMOperationType): LLMClient {
        // As a when expression over the enum with no else branch, it must name every
        // LLMOperationType, so a new operation will not compile until it is mapped here.
        val config = when (operationType) {
            LLMOperationType.SIMILARITY_QUERY -> llmConfiguration.operations.similarityQuery
            LLMOperationType.CATEGORIZATION -> llmConfiguration.operations.categorization
            LLMOperationType.TIE_BREAKER -> llmConfiguration.operations.tieBreaker
            LLMOperationType.RULE_LEARNING -> llmConfiguration.operations.ruleLearning
        }

        // Matching ignores case, so "OpenRouter" selects openRouterClient; a blank or unrecognized
        // provider throws IllegalStateException on each call.
        return when (config.provider.lowercase()) {
            "openrouter" -> openRouterClient
            "ollama" -> ollamaClient
            else -> throw IllegalStateException(
                "Unknown LLM provider: ${config.provider}. Use 'openrouter' or 'ollama'"
            )
        }
    }

    fun getModel(operationType: LLMOperationType): String {
        return when (operationType) {
            LLMOperationType.SIMILARITY_QUERY -> llmConfiguration.operations.similarityQuery.model
            LLMOperationType.CATEGORIZATION -> llmConfiguration.operations.categorization.model
            LLMOperationType.TIE_BREAKER -> llmConfiguration.operations.tieBreaker.model
            LLMOperationType.RULE_LEARNING -> llmConfiguration.operations.ruleLearning.model
        }
    }

    suspend fun complete(
        prompt: String,
        systemPrompt: String? = null,
        operationType: LLMOperationType
    ): String {
        val client = getClient(operationType)
        val model = getModel(operationType)
        return client.complete(prompt, systemPrompt, model)
    }
}
