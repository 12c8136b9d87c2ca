/*
 * Loads the V2 categorization rule set from a classpath JSON file, caches it in a field, and
 * serves filtered views of it. Every query method goes through loadRules, so the first call does
 * the parsing and later calls reuse the cached config. reloadRules clears the cache to force a
 * fresh read. Enabled rules come back highest priority first, so subcategory and id lookups keep
 * that order, and getRuleById returns the first match.
 */
package org.alvolia.homie.staging.categorization.v2

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.io.IOException

@Service
class CategorizationRulesParserV2 {
    
    private val log = LoggerFactory.getLogger(javaClass)
    private val objectMapper = jacksonObjectMapper().apply {
        // Unknown JSON properties are ignored instead of failing the whole load.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    
    /**
     * Stays null until a read succeeds, so a failed load is retried on the next call.
     */
    private var config: CategorizationRulesV2Config? = null
    
    fun loadRules(): CategorizationRulesV2Config {
        if (config != null) return config!!
        
        try {
            val resource = ClassPathResource("data/categorization-rules-v2.json")
            val inputStream = resource.inputStream
            config = objectMapper.readValue<CategorizationRulesV2Config>(inputStream)
            log.info("Loaded ${config!!.rules.size} V2 categorization rules (version ${config!!.version})")
            
            // Logs the rule count per priority, for example {100=3, 50=2}.
            val priorityGroups = config!!.rules.groupBy { it.priority }
            log.info("Rule distribution by priority: ${priorityGroups.mapValues { it.value.size }}")
            
            return config!!
        } catch (e: IOException) {
            log.error("Failed to load categorization rules V2", e)
            // Jackson parse errors are IOExceptions too, so malformed JSON also ends up here
            // unchecked.
            throw RuntimeException("Failed to load categorization rules V2", e)
        }
    }
    
    fun getEnabledRules(): List<CategorizationRuleV2> {
        val cfg = loadRules()
        // The sort is stable, so rules with equal priority keep their file order.
        return cfg.rules.filter { it.enabled }.sortedByDescending { it.priority }
    }

    fun getRulesForSubcategory(subcategory: String): List<CategorizationRuleV2> {
        return getEnabledRules().filter { it.subcategory == subcategory }
    }

    fun getRuleById(id: String): CategorizationRuleV2? {
        return getEnabledRules().find { it.id == id }
    }

    fun reloadRules() {
        config = null
        loadRules()
    }
}
