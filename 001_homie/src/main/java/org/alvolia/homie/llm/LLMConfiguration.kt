/*
 * Binds properties under the llm prefix into per-operation provider and model choices plus
 * provider connection details, and reports them back as plain maps. getOperationConfig resolves an
 * operation name to its choices and attaches only the chosen provider's connection details.
 * allOperations calls it once for each of the four operations.
 */
package org.alvolia.homie.llm

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "llm")
class LLMConfiguration {
    
    var operations: OperationsConfig = OperationsConfig()
    var providers: ProvidersConfig = ProvidersConfig()
    
    data class OperationsConfig(
        var similarityQuery: OperationConfig = OperationConfig(),
        var categorization: OperationConfig = OperationConfig(),
        var tieBreaker: OperationConfig = OperationConfig(),
        var ruleLearning: OperationConfig = OperationConfig()
    )
    
    /**
     * Any operation whose properties leave these fields unset uses Ollama with llama3.1:8b.
     */
    data class OperationConfig(
        var provider: String = "ollama",
        var model: String = "llama3.1:8b",
        var description: String = ""
    )
    
    data class ProvidersConfig(
        var openrouter: OpenRouterConfig = OpenRouterConfig(),
        var ollama: OllamaConfig = OllamaConfig()
    )
    
    data class OpenRouterConfig(
        var apiKey: String = "",
        var baseUrl: String = "https://openrouter.ai/api/v1"
    )
    
    data class OllamaConfig(
        var baseUrl: String = "http://localhost:11434"
    )
    
    /**
     * Names match case-insensitively in underscore, hyphen or joined spellings. Any unknown name,
     * including an empty one, falls back to the categorization settings.
     */
    fun getOperationConfig(operationType: String): Map<String, Any?> {
        val operation = when (operationType.lowercase()) {
            "similarity_query", "similarity-query" -> operations.similarityQuery
            "categorization" -> operations.categorization
            "tie_breaker", "tie-breaker", "tiebreaker" -> operations.tieBreaker
            "rule_learning", "rule-learning", "rulelearning" -> operations.ruleLearning
            else -> operations.categorization // Default fallback
        }
        
        // An OpenRouter key is masked as three asterisks plus its last eight characters, so
        // abcd12345678 reports as ***12345678. A blank key reports as empty, and an unrecognised
        // provider gets an empty map.
        val providerConfig = when (operation.provider.lowercase()) {
            "openrouter" -> mapOf(
                "apiKey" to if (providers.openrouter.apiKey.isNotBlank()) "***" + providers.openrouter.apiKey.takeLast(8) else "",
                "baseUrl" to providers.openrouter.baseUrl
            )
            "ollama" -> mapOf(
                "baseUrl" to providers.ollama.baseUrl
            )
            else -> emptyMap()
        }
        
        return mapOf(
            "provider" to operation.provider,
            "model" to operation.model,
            "description" to operation.description,
            "providerConfig" to providerConfig
        )
    }
    
    /**
     * Recomputed on every read. The keys are camelCase while the lookups use hyphenated names,
     * each of which hits its own branch rather than the fallback.
     */
    val allOperations: Map<String, Any?> get() {
        return mapOf(
            "similarityQuery" to getOperationConfig("similarity-query"),
            "categorization" to getOperationConfig("categorization"),
            "tieBreaker" to getOperationConfig("tie-breaker"),
            "ruleLearning" to getOperationConfig("rule-learning")
        )
    }
}
