package org.alvolia.homie.system

import org.alvolia.homie.config.DatabaseCleanupService
import org.alvolia.homie.config.EntityType
import org.slf4j.LoggerFactory
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Controller for database management operations.
 */
@RestController
@RequestMapping("/api/system/database")
class DatabaseController(
    private val databaseCleanupService: DatabaseCleanupService
) {
    private val log = LoggerFactory.getLogger(javaClass)
    
    /**
     * Get list of entity types that can be selectively wiped.
     */
    @GetMapping("/entity-types")
    fun getEntityTypes(): Map<String, Any> {
        // "key" is the enum constant name, which is exactly what wipe-selective expects back;
        // "dependents" shows display names only.
        val entityTypes = EntityType.values().map { entity ->
            mapOf(
                "key" to entity.name,
                "displayName" to entity.displayName,
                "tableName" to entity.tableName,
                "dependents" to entity.dependents.map { it.displayName }
            )
        }
        
        return mapOf("entityTypes" to entityTypes)
    }
    
    /**
     * Wipe all user data and reset all auto-increment sequences to start fresh.
     * This is a destructive operation that cannot be undone.
     */
    @DeleteMapping("/wipe")
    suspend fun wipeAllData(): Map<String, Any?> {
        log.warn("Database wipe requested - this will permanently delete all data")
        return databaseCleanupService.wipeAllDataAndResetSequences()
    }
    
    /**
     * Selectively wipe specific entity types and reset their sequences.
     * 
     * @param request Contains list of entity types to delete (using EntityType enum names)
     */
    @DeleteMapping("/wipe-selective")
    suspend fun wipeSelectedData(@RequestBody request: WipeSelectiveRequest): Map<String, Any?> {
        log.warn("Selective database wipe requested for entities: ${request.entities}")
        
        // Convert string keys back to EntityType enums
        val entityTypes = request.entities.mapNotNull { entityKey ->
            try {
                // valueOf matches the constant name exactly and is case-sensitive, so display or
                // table names are rejected.
                EntityType.valueOf(entityKey)
            } catch (e: IllegalArgumentException) {
                // An unknown key is logged and dropped rather than failing the whole request.
                log.error("Invalid entity type: $entityKey")
                null
            }
        }
        
        // Reached only when the list was empty or every key was invalid. A mix of valid and
        // invalid keys goes ahead with the valid ones, and duplicates are passed on unchanged.
        if (entityTypes.isEmpty()) {
            return mapOf(
                "success" to false,
                "message" to "No valid entities selected for deletion",
                "errors" to listOf("Invalid entity types provided")
            )
        }
        
        return databaseCleanupService.wipeSelectedDataAndResetSequences(entityTypes)
    }
    
    /**
     * Request object for selective database wipe.
     */
    data class WipeSelectiveRequest(
        val entities: List<String>
    )
}
