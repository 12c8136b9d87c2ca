/*
 * Exposes the categorization strategy over HTTP. A GET returns the current setting and every
 * strategy with a description. A PUT checks a new name against the enum and writes it into the
 * shared config bean. The PUT only assigns the bean's field, so code that reads
 * CategorizationConfig sees the new value on its next call.
 */
package org.alvolia.homie.staging.categorization

import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/categorization/config")
@CrossOrigin(origins = ["http://localhost:3000"])
class CategorizationConfigController(
    private val config: CategorizationConfig
) {

    @GetMapping("/strategy")
    suspend fun getStrategy(): ResponseEntity<Map<String, Any>> {
        // The when is used as a value, so it must cover every enum constant; adding a strategy
        // without a description here fails to compile.
        val availableStrategies = CategorizationStrategy.values().map { strategy ->
            mapOf(
                "value" to strategy.name,
                "description" to when (strategy) {
                    CategorizationStrategy.RULES_ONLY -> "Rules only - Fast, no LLM costs"
                    CategorizationStrategy.RULES_WITH_LLM_FALLBACK -> "Rules with LLM fallback - Balanced approach"
                    CategorizationStrategy.FULL_LLM_WORKFLOW -> "Full LLM workflow - Most accurate, higher cost"
                }
            )
        }

        // strategy is the raw stored string, while strategyEnum is that string parsed by the
        // config.
        return ResponseEntity.ok(mapOf(
            "strategy" to config.strategy,
            "strategyEnum" to config.getStrategyEnum().name,
            "availableStrategies" to availableStrategies
        ))
    }

    @PutMapping("/strategy")
    suspend fun updateStrategy(@RequestBody request: Map<String, String>): ResponseEntity<Map<String, Any>> {
        // A body without a strategy key gets a 400 before any validation.
        val newStrategy = request["strategy"] ?: return ResponseEntity.badRequest()
            .body(mapOf("error" to "Missing strategy field"))

        // The check uppercases the input, so for example rules_only passes, but the original
        // casing is what gets stored.
        try {
            // Validate that the strategy is valid
            CategorizationStrategy.valueOf(newStrategy.uppercase())
        } catch (e: Exception) {
            return ResponseEntity.badRequest().body(mapOf(
                "error" to "Invalid strategy: $newStrategy",
                "validStrategies" to CategorizationStrategy.values().map { it.name }
            ))
        }

        // Update the in-memory config
        config.strategy = newStrategy

        return ResponseEntity.ok(mapOf(
            "success" to true,
            "strategy" to config.strategy,
            "strategyEnum" to config.getStrategyEnum().name,
            "message" to "Categorization strategy updated to $newStrategy"
        ))
    }
}
