/*
 * Sends prompts to an Ollama server's chat endpoint and lists the models installed there, using a
 * WebClient aimed at the configured Ollama base URL. complete puts an optional system message
 * before the user message, posts both as one non-streaming request and returns the reply's text.
 * fetchAvailableModels reads the tags endpoint and turns each model into a ModelInfo, sorted by
 * name. The nested data classes are the JSON shapes that are sent and read.
 */
package org.alvolia.homie.llm

import kotlinx.coroutines.reactor.awaitSingle

import org.springframework.core.ParameterizedTypeReference
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient

/**
 * Ollama LLM client (chat API of a local Ollama instance).
 */
@Service
class OllamaClient(
    private val llmConfiguration: LLMConfiguration
) : LLMClient {

    /**
     * The client is built again on every call, so a base URL changed at runtime in
     * llmConfiguration is used by the next request.
     */
    private fun getWebClient(): WebClient =
        WebClient.builder()
            .baseUrl(llmConfiguration.providers.ollama.baseUrl)
            .defaultHeader("Content-Type", "application/json")
            .build()

    override suspend fun complete(prompt: String, systemPrompt: String?, model: String): String {
        val messages = buildList {
            // When systemPrompt is null, only the user message is sent.
            if (systemPrompt != null) {
                add(LLMMessage("system", systemPrompt))
            }
            add(LLMMessage("user", prompt))
        }

        // awaitSingle suspends until the body arrives; with retrieve, an HTTP error status
        // surfaces as an exception, not as a response.
        val response = getWebClient()
            .post()
            .uri("/api/chat")
            .bodyValue(OllamaChatRequest(model = model, messages = messages))
            .retrieve()
            .bodyToMono(object : ParameterizedTypeReference<OllamaChatResponse>() {})
            .awaitSingle()

        // A reply with no message is turned into an IllegalStateException instead of a null
        // result.
        return response.message?.content
            ?: throw IllegalStateException("No response from Ollama")
    }

    /** Fetches the models installed on the Ollama instance. */
    suspend fun fetchAvailableModels(): List<ModelInfo> {
        val response = getWebClient()
            .get()
            .uri("/api/tags")
            .retrieve()
            .bodyToMono(object : ParameterizedTypeReference<OllamaTagsResponse>() {})
            .awaitSingle()

        // Example: details with family "llama" and parameter size "8B" give the description "llama
        // 8B". With only one of them set, the description is that one value, and with no details
        // at all it is null.
        return response.models
            .sortedBy { it.name }
            .map { model ->
                ModelInfo(
                    id = model.name,
                    name = model.name,
                    description = model.details?.let { listOfNotNull(it.family, it.parameterSize).joinToString(" ") }
                )
            }
    }

    /**
     * stream = false asks for one whole JSON reply, which the single bodyToMono read depends on.
     * Every request sends temperature 0.3 in options.
     */
    data class OllamaChatRequest(
        val model: String,
        val messages: List<LLMMessage>,
        val stream: Boolean = false,
        val options: Map<String, Any> = mapOf("temperature" to 0.3)
    )
    data class OllamaChatResponse(val message: LLMMessage?)
    data class OllamaTagsResponse(val models: List<OllamaModel>)
    data class OllamaModel(val name: String, val details: OllamaModelDetails?)
    /**
     * JsonProperty maps the JSON field parameter_size onto parameterSize.
     */
    data class OllamaModelDetails(
        val family: String?,
        @com.fasterxml.jackson.annotation.JsonProperty("parameter_size")
        val parameterSize: String?
    )
}
