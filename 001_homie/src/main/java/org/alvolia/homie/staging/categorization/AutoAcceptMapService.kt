/*
 * Keeps an in-memory table from lowercase merchant text to subcategory ids, plus per-pattern usage
 * counters. At startup the table is loaded from a JSON file on the classpath, and each subcategory
 * name in it is matched to a database subcategory ignoring case. findMatch scans a description for
 * the first contained pattern and counts the hit. The add, update, remove and import methods
 * change the mappings, reverseMap and statistics maps together, then write the whole config to a
 * file under src/main/resources. Matching finds nothing until loadMap has filled the maps, which
 * init does before the bean is used.
 */
package org.alvolia.homie.staging.categorization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import jakarta.annotation.PostConstruct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.alvolia.homie.subcategories.SubcategoryPort
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.DependsOn
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.io.File
import java.time.Instant

/**
 * The three maps must stay in step: reverseMap needs a name for each id held in mappings, and
 * statistics uses the same lowercase merchant keys as mappings.
 */
@Service
@DependsOn("flyway") // the map is resolved against the subcategories table on start-up
class AutoAcceptMapService(
    private val subcategoryPort: SubcategoryPort,
    private val objectMapper: ObjectMapper
) {

    companion object {
        private val log = LoggerFactory.getLogger(AutoAcceptMapService::class.java)
        /**
         * The same relative path is read as a classpath resource and written as a file under
         * src/main/resources, so reloadMap sees saved changes only if that file is what the
         * runtime classpath serves.
         */
        private const val CONFIG_PATH = "data/auto-accept-map.json"
    }

    // In-memory maps
    private var mappings: MutableMap<String, Long> = mutableMapOf() // merchantPattern → subcategoryId
    /**
     * Loading copies the file's statistics wholesale, so this can hold counters for patterns whose
     * subcategory did not resolve and are absent from mappings.
     */
    private var statistics: MutableMap<String, UsageStats> = mutableMapOf();
    /**
     * The name stored is the spelling from the config or the caller, not the database's, so
     * "groceries" stays lowercase even if the subcategory is named "Groceries".
     */
    private var reverseMap: MutableMap<Long, String> = mutableMapOf() // subcategoryId → subcategoryName
    /**
     * Kept so that saves and exports write version, description, caseSensitive and matchMode back
     * unchanged; findMatch reads neither caseSensitive nor matchMode.
     */
    private var config: AutoAcceptMapConfig = AutoAcceptMapConfig()

    @PostConstruct
    fun init() = runBlocking {
        loadMap()
    }

    /**
     * Load auto-accept map from JSON file on application startup
     */
    suspend fun loadMap() {
        try {
            val resource = ClassPathResource(CONFIG_PATH)

            // This returns before the maps are cleared, so at startup they stay empty but on a
            // reload the previous mappings survive.
            if (!resource.exists()) {
                log.warn("Auto-accept map file not found at $CONFIG_PATH, creating empty map")
                config = AutoAcceptMapConfig()
                return
            }

            val json = resource.inputStream
            // A parse failure jumps to the catch before the clears below, so a broken file on
            // reload also leaves the earlier mappings in place.
            val loadedConfig = objectMapper.readValue<AutoAcceptMapConfig>(json)
            config = loadedConfig

            // Validate subcategory IDs by name
            val allSubcategories = subcategoryPort.findAll()
                .toList()
                .associateBy { it.name.lowercase() }

            // Build mappings
            mappings.clear()
            reverseMap.clear()

            // Keys are lowercased, so "ACME" and "acme" in the file collapse into one entry, and
            // the later one wins.
            loadedConfig.mappings.forEach { (merchant, subcategoryName) ->
                val subcategory = allSubcategories[subcategoryName.lowercase()]
                if (subcategory != null) {
                    mappings[merchant.lowercase()] = subcategory.id
                    reverseMap[subcategory.id] = subcategoryName
                    log.debug("Loaded mapping: $merchant → $subcategoryName (ID: ${subcategory.id})")
                } else {
                    log.warn("Subcategory not found for merchant '$merchant': $subcategoryName")
                }
            }

            // Load statistics
            statistics.clear()
            // Counters copied here are updated in memory by findMatch and reach disk only on the
            // next saveMappings.
            statistics.putAll(loadedConfig.statistics.toMutableMap())

            log.info("Loaded ${mappings.size} auto-accept mappings with ${statistics.size} statistics")

        } catch (e: Exception) {
            log.error("Failed to load auto-accept map from $CONFIG_PATH", e)
            // Don't throw - allow application to start with empty map
            config = AutoAcceptMapConfig()
        }
    }

    /**
     * Check if description matches any merchant pattern
     * Returns subcategoryId if match found, null otherwise
     */
    suspend fun findMatch(description: String): Long? {
        val descriptionLower = description.lowercase()

        // Find first matching merchant pattern
        val matchedPattern = mappings.entries.firstOrNull { (pattern, _) ->
            descriptionLower.contains(pattern)
        }

        return if (matchedPattern != null) {
            val (pattern, subcategoryId) = matchedPattern

            // Update usage statistics
            val stats = statistics.getOrPut(pattern) { UsageStats() }
            stats.matchCount = stats.matchCount + 1
            stats.lastMatched = Instant.now()

            log.debug("Auto-accept match found: '$pattern' in '$description' → subcategory ID $subcategoryId")
            subcategoryId
        } else {
            null
        }
    }

    /**
     * Get all mappings as a map of merchant -> subcategory name
     */
    suspend fun getAllMappings(): Map<String, String> {
        return mappings.mapValues { (_, subcategoryId) ->
            reverseMap[subcategoryId] ?: "Unknown"
        }
    }

    /**
     * Get all mappings with statistics
     */
    suspend fun getMappingsWithStats(): List<Map<String, Any?>> {
        return mappings.map { (merchant, subcategoryId) ->
            val stats = statistics[merchant] ?: UsageStats()
            mapOf(
                "merchant" to merchant,
                "subcategory" to (reverseMap[subcategoryId] ?: "Unknown"),
                "matchCount" to stats.matchCount,
                "lastMatched" to stats.lastMatched
            )
        }
    }

    /**
     * Get usage statistics for all mappings
     */
    suspend fun getStatistics(): Map<String, UsageStats> {
        return statistics.toMap()
    }

    /**
     * Get summary statistics
     */
    suspend fun getStatisticsSummary(): Map<String, Any> {
        val totalMappings = mappings.size
        val totalAutoAccepted = statistics.values.sumOf { it.matchCount }
        // Sorted descending and cut to ten, so zero-count patterns appear here only when fewer
        // than ten patterns have matches.
        val mostUsed = statistics.entries
            .sortedByDescending { it.value.matchCount }
            .take(10)
            .map { mapOf("merchant" to it.key, "count" to it.value.matchCount) }
        // Zero counts are filtered out, so a pattern that never matched is not listed as least
        // used.
        val leastUsed = statistics.entries
            .filter { it.value.matchCount > 0 }
            .sortedBy { it.value.matchCount }
            .take(10)
            .map { mapOf("merchant" to it.key, "count" to it.value.matchCount) }

        return mapOf(
            "totalMappings" to totalMappings,
            "totalAutoAccepted" to totalAutoAccepted,
            "mostUsed" to mostUsed,
            "leastUsed" to leastUsed
        )
    }

    /**
     * Add a new merchant mapping and persist it
     */
    suspend fun addMapping(merchant: String, subcategoryName: String) {
        // Every call fetches the full subcategory list and compares names ignoring case, throwing
        // before any map is touched.
        val allSubcategories = subcategoryPort.findAll().toList()
        val subcategory = allSubcategories.find {
            it.name.equals(subcategoryName, ignoreCase = true)
        } ?: throw IllegalArgumentException("Subcategory not found: $subcategoryName")

        val merchantLower = merchant.lowercase()
        mappings[merchantLower] = subcategory.id
        // If the merchant previously pointed at a different id, that id's reverseMap entry is left
        // as it was.
        reverseMap[subcategory.id] = subcategoryName

        // Initialize statistics for new mapping
        if (!statistics.containsKey(merchantLower)) {
            statistics[merchantLower] = UsageStats()
        }

        // The whole config is rewritten on every add.
        saveMappings()
        log.info("Added auto-accept mapping: $merchant → $subcategoryName (ID: ${subcategory.id})")
    }

    /**
     * Update an existing merchant mapping and persist it
     */
    suspend fun updateMapping(merchant: String, newSubcategoryName: String) {
        val merchantLower = merchant.lowercase()

        if (!mappings.containsKey(merchantLower)) {
            throw IllegalArgumentException("Merchant not found: $merchant")
        }

        // Refuse an unknown subcategory before anything is removed, and keep the merchant's statistics
        subcategoryPort.findAll().toList().find { it.name.equals(newSubcategoryName, ignoreCase = true) }
            ?: throw IllegalArgumentException("Subcategory not found: $newSubcategoryName")
        // Captured before removeMapping deletes the entry, then put back so that addMapping's
        // containsKey check keeps it.
        val stats = statistics[merchantLower]
        // removeMapping and addMapping each save, so an update writes the file twice, and between
        // the writes the file lacks this merchant.
        removeMapping(merchant)
        stats?.let { statistics[merchantLower] = it }
        addMapping(merchant, newSubcategoryName)
        log.info("Updated auto-accept mapping: $merchant → $newSubcategoryName")
    }

    /**
     * Remove a merchant mapping and persist the change
     */
    suspend fun removeMapping(merchant: String) {
        val merchantLower = merchant.lowercase()
        // The merchant is lowercased first, matching how keys are stored, so removal is
        // case-insensitive.
        val subcategoryId = mappings.remove(merchantLower)

        if (subcategoryId != null) {
            // Keep the name while other merchants still map to this subcategory
            if (!mappings.containsValue(subcategoryId)) {
                reverseMap.remove(subcategoryId)
            }
            // Counters go with the mapping, so a later re-add starts from zero.
            statistics.remove(merchantLower)
            saveMappings()
            log.info("Removed auto-accept mapping: $merchant")
        } else {
            log.warn("Attempted to remove non-existent mapping: $merchant")
        }
    }

    /**
     * Save mappings to JSON file (persist to disk)
     * WARNING: This writes to the resources directory - use with caution
     */
    suspend fun saveMappings() {
        try {
            // Convert mappings back to JSON format
            val mappingsForJson = mappings.mapValues { (_, subcategoryId) ->
                reverseMap[subcategoryId] ?: "Unknown"
            }

            // Same shape as exportMappings' result, with names taken from reverseMap.
            val configToSave = AutoAcceptMapConfig(
                version = config.version,
                description = config.description,
                caseSensitive = config.caseSensitive,
                matchMode = config.matchMode,
                mappings = mappingsForJson,
                statistics = statistics.toMap()
            )

            // Try to save to the actual resources file (development mode)
            // In production, this might not work if resources are in JAR
            val file = File("src/main/resources/$CONFIG_PATH")

            // Writing goes ahead when the file exists or its parent directory does; writeValue
            // then creates or overwrites the file.
            if (!file.exists()) {
                if (file.parentFile?.exists() != true) {
                    log.warn("Could not save auto-accept map: resource file path not accessible")
                    return
                }
            }

            // The blocking file write runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, configToSave)
            }

            log.info("Saved auto-accept map to $file")

        } catch (e: Exception) {
            // Callers get no error, so memory can hold changes that never reached disk.
            log.error("Failed to save auto-accept map", e)
            // Don't throw - allow operation to continue
        }
    }

    /**
     * Reload mappings from file (discard in-memory changes)
     */
    suspend fun reloadMap() {
        log.info("Reloading auto-accept map...")
        loadMap()
    }

    /**
     * Import mappings from external JSON
     */
    suspend fun importMappings(importedConfig: AutoAcceptMapConfig) {
        // Validate all subcategories exist
        val allSubcategories = subcategoryPort.findAll()
            .toList()
            .associateBy { it.name.lowercase() }

        // Merchant keys keep their incoming case here; addMapping lowercases them later.
        val validMappings = mutableMapOf<String, String>()
        val errors = mutableListOf<String>()

        importedConfig.mappings.forEach { (merchant, subcategoryName) ->
            val subcategory = allSubcategories[subcategoryName.lowercase()]
            if (subcategory != null) {
                validMappings[merchant] = subcategoryName
            } else {
                errors.add("Invalid subcategory for merchant '$merchant': $subcategoryName")
            }
        }

        // Any unknown subcategory rejects the whole import before existing state is cleared.
        if (errors.isNotEmpty()) {
            throw IllegalArgumentException("Import validation failed:\n${errors.joinToString("\n")}")
        }

        // Apply valid mappings
        mappings.clear()
        reverseMap.clear()
        statistics.clear()

        // Each addMapping saves, so importing n mappings writes the file n + 1 times.
        validMappings.forEach { (merchant, subcategoryName) ->
            addMapping(merchant, subcategoryName)
        }

        // Import statistics if present
        importedConfig.statistics.forEach { (merchant, stats) ->
            statistics[merchant.lowercase()] = stats.copy()
        }

        saveMappings()
        log.info("Imported ${validMappings.size} mappings")
    }

    /**
     * Export current mappings to JSON
     */
    suspend fun exportMappings(): AutoAcceptMapConfig {
        // Builds the same structure saveMappings writes, but returns it instead of touching disk.
        val mappingsForExport = mappings.mapValues { (_, subcategoryId) ->
            reverseMap[subcategoryId] ?: "Unknown"
        }

        return AutoAcceptMapConfig(
            version = config.version,
            description = config.description,
            caseSensitive = config.caseSensitive,
            matchMode = config.matchMode,
            mappings = mappingsForExport,
            statistics = statistics.toMap()
        )
    }
}
