package org.alvolia.homie.staging.categorization.v3

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.io.IOException

/**
 * CategorizationRulesParserV3 loads and manages v3 categorization rules
 * with support for:
 * - Suggested vs Active rule status
 * - Category/subcategory structure
 * - LLM-generated rules
 * - Rule performance tracking
 */
@Service
class CategorizationRulesParserV3 {

    private val log = LoggerFactory.getLogger(javaClass)

    private val objectMapper: ObjectMapper = jacksonObjectMapper().apply {
        // Unknown JSON fields are ignored, so a rules file with extra properties still loads.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        // Registers any Jackson modules found on the classpath, in addition to the Kotlin module.
        findAndRegisterModules()
    }

    /**
     * Null until the first load, and again briefly after reloadRules.
     */
    private var config: CategorizationRulesV3Config? = null

    fun loadRules(): CategorizationRulesV3Config {
        config?.let { return it } // read once: a reload may clear the field meanwhile

        return try {
            val resource = ClassPathResource("data/categorization-rules-v3.json")
            val loaded = objectMapper.readValue<CategorizationRulesV3Config>(resource.inputStream)
            config = loaded
            log.info("Loaded ${loaded.rules.size} V3 categorization rules (version ${loaded.version})")
            
            // Log rule distribution
            val statusDistribution = loaded.rules.groupBy { it.status }.mapValues { it.value.size }
            log.info("Rule distribution by status: $statusDistribution")
            
            val sourceDistribution = loaded.rules.groupBy { it.source }.mapValues { it.value.size }
            log.info("Rule distribution by source: $sourceDistribution")
            
            loaded
        } catch (e: IOException) {
            log.warn("Failed to load categorization rules V3 (file may not exist yet): ${e.message}")
            // A missing file or malformed JSON both land here, since Jackson parse errors are
            // IOExceptions. The empty config is cached, so later calls do not retry until
            // reloadRules.
            CategorizationRulesV3Config(
                version = "3.0.0",
                description = "V3 Categorization Rules with Learning",
                rules = emptyList()
            ).also { config = it }
        }
    }

    /**
     * Get all active rules sorted by priority (highest first)
     */
    fun getActiveRules(): List<CategorizationRuleV3> {
        return loadRules()
            .rules
            .filter { it.status == RuleStatus.ACTIVE }
            .sortedByDescending { it.priority }
    }

    /**
     * Get rules with SUGGESTED status, newest first
     */
    fun getSuggestedRules(): List<CategorizationRuleV3> {
        return loadRules()
            .rules
            .filter { it.status == RuleStatus.SUGGESTED }
            .sortedByDescending { it.createdAt }
    }

    /**
     * Get rules filtered by status
     */
    fun getRulesByStatus(status: RuleStatus): List<CategorizationRuleV3> {
        return loadRules().rules.filter { it.status == status }
    }

    /**
     * Get rules by source
     */
    fun getRulesBySource(source: RuleSource): List<CategorizationRuleV3> {
        return loadRules().rules.filter { it.source == source }
    }

    /**
     * Get active rules for a specific subcategory
     */
    fun getRulesForSubcategory(subcategory: String): List<CategorizationRuleV3> {
        // Keeps the highest-priority-first order from getActiveRules.
        return getActiveRules().filter { it.subcategory == subcategory }
    }

    /**
     * Get a specific rule by ID
     */
    fun getRuleById(id: String): CategorizationRuleV3? {
        return loadRules().rules.find { it.id == id }
    }

    /**
     * Get rules created by LLM
     */
    fun getLLMGeneratedRules(): List<CategorizationRuleV3> {
        return loadRules().rules.filter { 
            // Both LLM sources count, whether the rule was approved automatically or not.
            it.source == RuleSource.LLM_GENERATED || it.source == RuleSource.LLM_AUTO_APPROVED 
        }
    }

    /**
     * Get rules with precision below threshold
     */
    fun getRulesWithLowPrecision(threshold: Double = 0.7): List<CategorizationRuleV3> {
        return loadRules().rules.filter { rule ->
            rule.metadata.precision?.let { it < threshold } ?: false
        }
    }

    /**
     * Get rules that have conflicts
     */
    fun getRulesWithConflicts(): List<CategorizationRuleV3> {
        return loadRules().rules.filter { it.metadata.conflictsWith.isNotEmpty() }
    }

    /**
     * Reload rules from file
     */
    fun reloadRules() {
        // Clearing the cache forces a fresh read. If that read fails, the previous rules are
        // replaced by the empty fallback.
        config = null
        loadRules()
    }
}
