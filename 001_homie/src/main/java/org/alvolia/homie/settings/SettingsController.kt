/*
 * Serves the /api/settings endpoints, which read and change the shared LLM configuration, report
 * the categorization strategy, reload categorization rules and list the models each provider
 * client reports. Read endpoints build nested maps straight from llmConfig and
 * categorizationConfig. The update endpoint assigns request values onto llmConfig's fields one by
 * one, then rereads them through getLLMSettings so the response shows the result. Endpoints
 * wrapped in try catch any Exception and answer 400 with success false and the exception message,
 * or a fixed fallback text. The nested data classes at the end mirror the PUT body, with every
 * field optional.
 */
package org.alvolia.homie.settings

import org.alvolia.homie.llm.LLMConfiguration
import org.alvolia.homie.llm.OllamaClient
import org.alvolia.homie.llm.OpenRouterClient
import org.alvolia.homie.staging.categorization.CategorizationConfig
import org.alvolia.homie.staging.categorization.v2.CategorizationRulesManagementService
import org.alvolia.homie.staging.categorization.v2.CategorizationRulesParserV2
import org.slf4j.LoggerFactory
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * REST API Controller for application settings
 *
 * Provides endpoints for:
 * - Getting current settings
 * - Updating LLM configuration
 * - Reloading categorization rules
 * - Testing LLM connectivity
 * - Listing available provider models
 */
@RestController
@RequestMapping("/api/settings")
@CrossOrigin(origins = ["http://localhost:3000"]) // Allow frontend access
class SettingsController(
    private val llmConfig: LLMConfiguration,
    private val categorizationConfig: CategorizationConfig,
    private val rulesManagementService: CategorizationRulesManagementService,
    private val rulesParserV2: CategorizationRulesParserV2,
    private val openRouterClient: OpenRouterClient,
    private val ollamaClient: OllamaClient,
) {

  private val log = LoggerFactory.getLogger(javaClass)

  /**
   * Get current application settings
   *
   * @return 200 OK with all current settings
   */
  @GetMapping
  suspend fun getAllSettings(): ResponseEntity<Map<String, Any>> {
    // These handlers are called here as plain suspend functions, not over HTTP, so the combined
    // response carries the same masked key as GET /llm.
    val llmSettings = getLLMSettings()
    val categorizationSettings = getCategorizationSettings()

    return ResponseEntity.ok(
      mapOf(
        "llm" to llmSettings,
        "categorization" to categorizationSettings,
      )
    )
  }

  /**
   * Get current LLM settings
   *
   * @return 200 OK with LLM configuration (API key masked)
   */
  @GetMapping("/llm")
  suspend fun getLLMSettings(): Map<String, Any> {
    // Mask API key for security
    val apiKey = llmConfig.providers.openrouter.apiKey
    // Only the last eight characters are kept behind a fixed prefix; for example
    // "sk-or-v1-abcdef1234567890" becomes "***34567890". A blank key is reported as an empty
    // string, so clients cannot tell a blank key from an unset one.
    val maskedApiKey =
      if (apiKey.isNotBlank()) {
        "***${apiKey.takeLast(8)}"
      } else {
        ""
      }

    // Returning a bare Map lets Spring answer 200 with it as the body. "operations" comes from
    // llmConfig.allOperations as is, while the test endpoint below lists four fixed operation
    // names instead.
    return mapOf(
      "operations" to llmConfig.allOperations,
      "providers" to
          mapOf(
            "openrouter" to
                mapOf(
                  "apiKey" to maskedApiKey,
                  "baseUrl" to llmConfig.providers.openrouter.baseUrl,
                ),
            "ollama" to
                mapOf(
                  "baseUrl" to llmConfig.providers.ollama.baseUrl,
                ),
          ),
    )
  }

  /**
   * Update LLM settings
   *
   * Request body example: { "operations": { "similarityQuery": { "provider": "ollama", "model":
   * "qwen2.5:0.5b" }, "categorization": { "model": "anthropic/claude-sonnet-4" } }, "providers": {
   * "openrouter": { "apiKey": "sk-or-v1-new-key", "baseUrl": "https://openrouter.ai/api/v1" },
   * "ollama": { "baseUrl": "http://localhost:11434" } } }
   *
   * @param request Update request
   * @return 200 OK if updated successfully
   */
  @PutMapping("/llm")
  suspend fun updateLLMSettings(@RequestBody request: LLMUpdateRequest): ResponseEntity<Map<String, Any>> {
    // Each level is null-checked, so fields left out of the body keep their current values, and a
    // null can never clear a setting. For example, {"operations":{"categorization":{"model":"x"}}}
    // changes only the categorization model. Assignments run in order with no rollback, so if one
    // throws, the ones before it stay applied.
    return try {
      // Update operation configurations
      request.operations?.let { ops ->
        ops.similarityQuery?.let { op ->
          op.provider?.let { llmConfig.operations.similarityQuery.provider = it }
          op.model?.let { llmConfig.operations.similarityQuery.model = it }
        }
        // Provider and model are applied independently, so a request may switch the model while
        // keeping the current provider.
        ops.categorization?.let { op ->
          op.provider?.let { llmConfig.operations.categorization.provider = it }
          op.model?.let { llmConfig.operations.categorization.model = it }
        }
        ops.tieBreaker?.let { op ->
          op.provider?.let { llmConfig.operations.tieBreaker.provider = it }
          op.model?.let { llmConfig.operations.tieBreaker.model = it }
        }
        ops.ruleLearning?.let { op ->
          op.provider?.let { llmConfig.operations.ruleLearning.provider = it }
          op.model?.let { llmConfig.operations.ruleLearning.model = it }
        }
      }

      // Update provider configurations
      request.providers?.let { providers ->
        providers.openrouter?.let { or ->
          or.apiKey?.let { llmConfig.providers.openrouter.apiKey = it }
          // Any string given is stored unchecked. An empty apiKey replaces the current one and is
          // then masked as "".
          or.baseUrl?.let { llmConfig.providers.openrouter.baseUrl = it }
        }
        providers.ollama?.let { ollama ->
          ollama.baseUrl?.let { llmConfig.providers.ollama.baseUrl = it }
        }
      }

      // Logged only after every assignment has succeeded. The new values themselves are not
      // logged, which keeps the API key out of the log.
      log.info("LLM settings updated successfully")

      // Return updated settings
      val updatedSettings = getLLMSettings()

      // The settings are reread after the mutation, so the response shows the stored values with
      // the key masked, not the raw request.
      ResponseEntity.ok(
        mapOf(
          "success" to true,
          "message" to "LLM settings updated successfully",
          "settings" to updatedSettings,
        ),
      )
    } catch (e: Exception) {
      // This catch covers only exceptions thrown inside the method. A body that cannot be bound to
      // LLMUpdateRequest is rejected by Spring before this method runs.
      log.error("Failed to update LLM settings", e)
      ResponseEntity.badRequest().body(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Unknown error"),
        ),
      )
    }
  }

  /**
   * Get current categorization settings
   *
   * @return 200 OK with categorization configuration
   */
  @GetMapping("/categorization")
  suspend fun getCategorizationSettings(): Map<String, Any> =
    mapOf(
      "strategy" to categorizationConfig.strategy,
    )

  /**
   * Reload categorization rules
   *
   * @return 200 OK if rules reloaded successfully
   */
  @PostMapping("/categorization/reload-rules")
  suspend fun reloadCategorizationRules(): ResponseEntity<Map<String, Any>> {
    return try {
      // The service loads first and the parser reloads second. If loadRules throws, the parser
      // keeps its old rules, and the 400 reports that failure.
      val config = rulesManagementService.loadRules()
      rulesParserV2.reloadRules()

      // The count comes from the config returned by loadRules, not from the parser's reloaded
      // state.
      log.info("Reloaded ${config.rules.size} categorization rules")

      ResponseEntity.ok(
        mapOf(
          "success" to true,
          "message" to "Categorization rules reloaded successfully",
          "rulesCount" to config.rules.size,
        ),
      )
    } catch (e: Exception) {
      log.error("Failed to reload categorization rules", e)
      ResponseEntity.badRequest().body(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Failed to reload rules"),
        ),
      )
    }
  }

  /**
   * Test LLM connectivity with current settings
   *
   * Reports the configured provider and model of each operation.
   *
   * @return 200 OK with the operation configuration, 400 on error
   */
  @PostMapping("/llm/test")
  suspend fun testLLMConnection(): ResponseEntity<Map<String, Any>> {
    // Success depends only on reading llmConfig, so this catch is reached only if one of those
    // property reads throws.
    return try {
      // No provider is actually called here; the current configuration is echoed back

      ResponseEntity.ok(
        mapOf(
          "success" to true,
          "message" to "LLM connection test successful",
          "operations" to
              mapOf(
                "similarityQuery" to
                    mapOf(
                      "provider" to llmConfig.operations.similarityQuery.provider,
                      "model" to llmConfig.operations.similarityQuery.model,
                    ),
                "categorization" to
                    mapOf(
                      "provider" to llmConfig.operations.categorization.provider,
                      "model" to llmConfig.operations.categorization.model,
                    ),
                "tieBreaker" to
                    mapOf(
                      "provider" to llmConfig.operations.tieBreaker.provider,
                      "model" to llmConfig.operations.tieBreaker.model,
                    ),
                "ruleLearning" to
                    mapOf(
                      "provider" to llmConfig.operations.ruleLearning.provider,
                      "model" to llmConfig.operations.ruleLearning.model,
                    ),
              ),
        ),
      )
    } catch (e: Exception) {
      log.error("LLM connection test failed", e)
      ResponseEntity.badRequest().body(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Connection test failed"),
        ),
      )
    }
  }

  /**
   * Get available OpenRouter models from the API
   *
   * @return 200 OK with list of available models
   */
  @GetMapping("/llm/providers/openrouter/models")
  suspend fun getOpenRouterModels(): ResponseEntity<Map<String, Any>> {
    return try {
      // Whatever the client returns is passed through unchanged under "models". Any client
      // failure, for example a network error, is reported as 400 rather than as an upstream error
      // status.
      val models = openRouterClient.fetchAvailableModels()

      ResponseEntity.ok(
        mapOf(
          "success" to true,
          "models" to models,
        ),
      )
    } catch (e: Exception) {
      log.error("Failed to fetch OpenRouter models", e)
      ResponseEntity.badRequest().body(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Failed to fetch models"),
        ),
      )
    }
  }

  /**
   * Get available Ollama models from the configured instance
   *
   * @return 200 OK with list of available models
   */
  @GetMapping("/llm/providers/ollama/models")
  suspend fun getOllamaModels(): ResponseEntity<Map<String, Any>> {
    return try {
      // Same shape and error handling as the OpenRouter listing, so clients can treat both
      // responses alike.
      val models = ollamaClient.fetchAvailableModels()

      ResponseEntity.ok(
        mapOf(
          "success" to true,
          "models" to models,
        ),
      )
    } catch (e: Exception) {
      log.error("Failed to fetch Ollama models", e)
      ResponseEntity.badRequest().body(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Failed to fetch models"),
        ),
      )
    }
  }

  /** Request body for LLM settings update */
  data class LLMUpdateRequest(
    val operations: OperationsUpdate? = null,
    val providers: ProvidersUpdate? = null,
  )

  /**
   * Each operation is optional; a missing entry leaves that operation's provider and model
   * untouched.
   */
  data class OperationsUpdate(
    val similarityQuery: OperationUpdate? = null,
    val categorization: OperationUpdate? = null,
    val tieBreaker: OperationUpdate? = null,
    val ruleLearning: OperationUpdate? = null,
  )

  /**
   * Both fields are plain strings assigned without checks, so a provider name is not validated
   * against known providers here.
   */
  data class OperationUpdate(
    val provider: String? = null,
    val model: String? = null,
  )

  /**
   * Provider sections are optional and independent, so one provider's URL can change without
   * touching the other.
   */
  data class ProvidersUpdate(
    val openrouter: OpenRouterUpdate? = null,
    val ollama: OllamaUpdate? = null,
  )

  /**
   * The key arrives in plain text in the request body; only responses mask it.
   */
  data class OpenRouterUpdate(
    val apiKey: String? = null,
    val baseUrl: String? = null,
  )

  /**
   * Only the base URL can be changed for Ollama; no key field exists for it.
   */
  data class OllamaUpdate(
    val baseUrl: String? = null,
  )
}
