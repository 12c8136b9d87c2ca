/*
 * Wraps an OpenRouter-style HTTP API for chat completions and model listing. Each public call
 * checks the API key first, then builds a fresh WebClient from the current configuration.
 * complete() sends a system and user message to /chat/completions and returns the first choice's
 * text. fetchAvailableModels() reads /models, keeps chat models from a fixed set of providers,
 * orders them by provider rank and then id, and maps them to ModelInfo.
 */
package org.alvolia.homie.llm

import kotlinx.coroutines.reactor.awaitSingle

import org.springframework.core.ParameterizedTypeReference
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.ExchangeStrategies
import org.springframework.web.reactive.function.client.WebClient

/**
 * OpenRouter LLM client.
 * Reuses the shared LLM request/response format.
 */
@Service
class OpenRouterClient(
    private val llmConfiguration: LLMConfiguration
) : LLMClient {

    /**
     * A new client is built on every call, so configuration changes take effect at once. Bodies
     * larger than 2 MiB fail to decode in memory.
     */
    private fun getWebClient(): WebClient {
        val apiKey = llmConfiguration.providers.openrouter.apiKey
        val baseUrl = llmConfiguration.providers.openrouter.baseUrl
        val strategies = ExchangeStrategies.builder()
            .codecs { it.defaultCodecs().maxInMemorySize(2 * 1024 * 1024) }
            .build()
        return WebClient.builder()
            .baseUrl(baseUrl)
            .exchangeStrategies(strategies)
            .defaultHeader("Authorization", "Bearer $apiKey")
            .defaultHeader("Content-Type", "application/json")
            .defaultHeader("HTTP-Referer", "https://app.example")
            .defaultHeader("X-Title", "Homie Finance")
            .build()
    }

    /**
     * A blank key throws before any network call is made.
     */
    override suspend fun complete(prompt: String, systemPrompt: String?, model: String): String {
        val apiKey = llmConfiguration.providers.openrouter.apiKey
        if (apiKey.isBlank()) {
            throw IllegalStateException("OpenRouter API key not configured")
        }

        // The system message goes first and is skipped only when it is null. An empty string is
        // still sent.
        val messages = buildList {
            if (systemPrompt != null) {
                add(LLMMessage("system", systemPrompt))
            }
            add(LLMMessage("user", prompt))
        }

        // Temperature and token limit are fixed here and cannot be set by the caller.
        val request = LLMRequest(
            model = model,
            messages = messages,
            temperature = 0.3,
            maxTokens = 1500
        )

        // awaitSingle suspends until the body arrives. retrieve() turns a non-2xx status into an
        // error instead of a response.
        val response = getWebClient()
            .post()
            .uri("/chat/completions")
            .bodyValue(request)
            .retrieve()
            .bodyToMono(object : ParameterizedTypeReference<LLMResponse>() {})
            .awaitSingle()

        // An empty choices list or null content both end in this exception.
        return response.choices.firstOrNull()?.message?.content
            ?: throw IllegalStateException("No response from OpenRouter")
    }

    /** Fetches available models from OpenRouter API. Returns a curated subset. */
    suspend fun fetchAvailableModels(): List<ModelInfo> {
        val apiKey = llmConfiguration.providers.openrouter.apiKey
        if (apiKey.isBlank()) throw IllegalStateException("OpenRouter API key not configured")

        val response = getWebClient()
            .get()
            .uri("/models")
            .retrieve()
            .bodyToMono(object : ParameterizedTypeReference<OpenRouterModelsResponse>() {})
            .awaitSingle()

        // Matching is by substring on the lowercased id. For example, "openai/gpt-4-vision" passes
        // the provider check but is dropped by the "vision" exclusion.
        return response.data
            .filter { model ->
                // Keep models of known providers, excluding non-chat models
                val id = model.id.lowercase()
                (id.contains("anthropic") || id.contains("openai") || id.contains("meta-llama")
                    || id.contains("google") || id.contains("mistral") || id.contains("qwen"))
                    && !id.contains("whisper") && !id.contains("dall-e")
                    && !id.contains("vision") && !id.contains("moderation")
            }
            .sortedWith(compareBy({ modelRank(it.id) }, { it.id }))
            .map { model ->
                ModelInfo(
                    id = model.id,
                    name = model.name ?: model.id,
                    description = model.description
                )
            }
    }

    /**
     * Compares prefixes against the id as given, not lowercased. Anything without a listed prefix,
     * such as "qwen/…", ranks 5 and is ordered by id.
     */
    private fun modelRank(id: String): Int = when {
        id.startsWith("anthropic/") -> 0
        id.startsWith("openai/") -> 1
        id.startsWith("meta-llama/") -> 2
        id.startsWith("google/") -> 3
        id.startsWith("mistral/") -> 4
        else -> 5
    }

    /**
     * Mirrors the "data" array of /models. When name is null, the model id is used instead.
     */
    data class OpenRouterModelsResponse(val data: List<OpenRouterModel>)
    data class OpenRouterModel(
        val id: String,
        val name: String?,
        val description: String?
    )
}
