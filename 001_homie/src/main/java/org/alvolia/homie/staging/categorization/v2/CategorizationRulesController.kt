/*
 * Exposes the categorization rules through a REST API, with each endpoint handing its work
 * straight to rulesService and wrapping the result in a ResponseEntity. Endpoints that change
 * rules respond with the full updated rules configuration, not just the affected rule. A null
 * result from the service becomes a 404 with an empty body.
 */
package org.alvolia.homie.staging.categorization.v2

import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/categorization/rules/v2")
@CrossOrigin(origins = ["http://localhost:3000"])
class CategorizationRulesController(private val rulesService: CategorizationRulesManagementService) {

    @GetMapping
    suspend fun getRules(): ResponseEntity<CategorizationRulesV2Config> {
        val config = rulesService.loadRules()
        return ResponseEntity.ok(config)
    }

    @GetMapping("/{id}")
    suspend fun getRule(@PathVariable id: String): ResponseEntity<CategorizationRuleV2> {
        val rule = rulesService.getRule(id)
        // A null from getRule is the only case that produces a 404 here.
        return if (rule != null) {
            ResponseEntity.ok(rule)
        } else {
            ResponseEntity.notFound().build()
        }
    }

    @PostMapping
    suspend fun createRule(@RequestBody rule: CategorizationRuleV2): ResponseEntity<CategorizationRulesV2Config> {
        val updatedConfig = rulesService.addRule(rule)
        return ResponseEntity.ok(updatedConfig)
    }

    @PutMapping("/{id}")
    suspend fun updateRule(
        @PathVariable id: String,
        @RequestBody rule: CategorizationRuleV2
    ): ResponseEntity<CategorizationRulesV2Config> {
        val updatedConfig = rulesService.updateRule(id, rule)
        // The same null-to-404 mapping is used by update and delete.
        return if (updatedConfig != null) {
            ResponseEntity.ok(updatedConfig)
        } else {
            ResponseEntity.notFound().build()
        }
    }

    @DeleteMapping("/{id}")
    suspend fun deleteRule(@PathVariable id: String): ResponseEntity<CategorizationRulesV2Config> {
        val updatedConfig = rulesService.deleteRule(id)
        return if (updatedConfig != null) {
            ResponseEntity.ok(updatedConfig)
        } else {
            ResponseEntity.notFound().build()
        }
    }

    @PostMapping("/reorder")
    suspend fun reorderRules(@RequestBody ruleIds: List<String>): ResponseEntity<CategorizationRulesV2Config> {
        val updatedConfig = rulesService.reorderRules(ruleIds)
        return ResponseEntity.ok(updatedConfig)
    }
}
