/*
 * Keeps categorization rules in a JSON file and supports reading, adding, replacing, deleting and
 * reordering them by id. Each operation loads the whole file, and each change writes the whole
 * config back with pretty printing before returning the new config. Add rejects an id that already
 * exists. Update and delete return null when no rule has the id.
 */
package org.alvolia.homie.staging.categorization.v2

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.File

/**
 * Service for managing categorization rules configuration file
 */
@Service
class CategorizationRulesManagementService {
    private val log = LoggerFactory.getLogger(this::class.java)
    private val objectMapper = jacksonObjectMapper()
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private val rulesFilePath = "src/main/resources/data/categorization-rules-v2.json"

    /**
     * Load categorization rules from configuration file
     */
    suspend fun loadRules(): CategorizationRulesV2Config {
        val file = File(rulesFilePath)
        // Jackson takes the target type from the declared return type.
        return objectMapper.readValue(file)
    }

    /**
     * Save categorization rules to configuration file
     */
    suspend fun saveRules(rulesFile: CategorizationRulesV2Config) {
        val file = File(rulesFilePath)
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, rulesFile)
        log.info("Saved ${rulesFile.rules.size} rules to $rulesFilePath")
    }

    /**
     * Get rule by ID
     */
    suspend fun getRule(id: String): CategorizationRuleV2? {
        val rulesFile = loadRules()
        // Returns the first rule with a matching id, or null if none matches.
        return rulesFile.rules.find { it.id == id }
    }

    /**
     * Add new rule
     */
    suspend fun addRule(rule: CategorizationRuleV2): CategorizationRulesV2Config {
        val rulesFile = loadRules()
        
        // Check for duplicate ID
        if (rulesFile.rules.any { it.id == rule.id }) {
            throw IllegalArgumentException("Rule with ID '${rule.id}' already exists")
        }
        
        // The copy keeps the config's other fields, and the new rule goes at the end of the list.
        val updatedRules = rulesFile.copy(
            rules = rulesFile.rules + rule
        )
        
        saveRules(updatedRules)
        return updatedRules
    }

    /**
     * Update existing rule
     */
    suspend fun updateRule(id: String, rule: CategorizationRuleV2): CategorizationRulesV2Config? {
        val rulesFile = loadRules()
        val index = rulesFile.rules.indexOfFirst { it.id == id }
        
        if (index == -1) {
            return null
        }
        
        val updatedRules = rulesFile.rules.toMutableList()
        // The stored id is kept even if the incoming rule carries a different one, so the rule
        // keeps both its identity and its position.
        updatedRules[index] = rule.copy(id = id) // Ensure ID doesn't change
        
        val updatedRulesFile = rulesFile.copy(rules = updatedRules)
        saveRules(updatedRulesFile)
        
        return updatedRulesFile
    }

    /**
     * Delete rule by ID
     */
    suspend fun deleteRule(id: String): CategorizationRulesV2Config? {
        val rulesFile = loadRules()
        val filtered = rulesFile.rules.filter { it.id != id }
        
        // Equal sizes mean nothing was removed. If several rules share the id, all of them are
        // removed.
        if (filtered.size == rulesFile.rules.size) {
            return null // Rule not found
        }
        
        val updatedRulesFile = rulesFile.copy(rules = filtered)
        saveRules(updatedRulesFile)
        
        return updatedRulesFile
    }

    /**
     * Reorder rules to follow the given list of IDs (unknown IDs are skipped, rules left out follow in their order)
     */
    suspend fun reorderRules(ruleIds: List<String>): CategorizationRulesV2Config {
        val rulesFile = loadRules()
        val ruleMap = rulesFile.rules.associateBy { it.id }
        
        // For example, rules a, b, c with ids [c, x, a] become c, a, b: x is skipped and b
        // follows.
        val reorderedRules = ruleIds.mapNotNull { ruleMap[it] } + rulesFile.rules.filter { it.id !in ruleIds }
        
        val updatedRulesFile = rulesFile.copy(rules = reorderedRules)
        saveRules(updatedRulesFile)
        
        return updatedRulesFile
    }
}
