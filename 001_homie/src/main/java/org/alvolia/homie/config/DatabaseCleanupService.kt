package org.alvolia.homie.config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.core.utils.log
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.stereotype.Service

@Service
class DatabaseCleanupService(
    private val databaseClient: DatabaseClient
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    suspend fun wipeAllDataAndResetSequences(): Map<String, Any?> {
        // EntityType.entries already includes every dependent, so the expansion adds nothing here.
        return wipeSelectedDataAndResetSequences(EntityType.entries)
    }

    suspend fun wipeSelectedDataAndResetSequences(selectedEntities: List<EntityType>): Map<String, Any?> {
        log.info("Wiping selected data: ${selectedEntities.map { it.displayName }}")

        val deletedCounts = mutableMapOf<String, Any>()
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // No transaction is opened here, so each DELETE and sequence reset stands on its own. On
        // failure, deletedCounts holds only the tables emptied before the exception.
        try {
            // Automatically add dependent entities that need to be deleted first
            val entitiesToDelete = determineEntitiesToDelete(selectedEntities)
            log.info("Entities to delete (with dependencies): ${entitiesToDelete.map { it.displayName }}")

            // Delete in order of dependencies (children first, then parents)
            val deletionOrder = getDeletionOrder(entitiesToDelete)

            // First, handle junction tables for accounts/owners
            if (entitiesToDelete.contains(EntityType.ACCOUNTS) ||
                entitiesToDelete.contains(EntityType.OWNERS)) {
                // account_owners is emptied before both accounts and owners, since either
                // selection triggers it.
                val accountOwnersDeleted = deleteFromTable("account_owners")
                deletedCounts["account_owners"] = accountOwnersDeleted
            }

            // Handle pairing candidates junction table
            if (entitiesToDelete.contains(EntityType.STAGING_TRANSACTIONS)) {
                // The candidate tables are emptied before the main staging table. Their keys in
                // deletedCounts are plural, unlike the table names.
                val pairingDeleted = deleteFromTable("pairing_candidate")
                deletedCounts["pairing_candidates"] = pairingDeleted

                // Also handle categorization candidates
                val categorizationDeleted = deleteFromTable("categorization_candidate")
                deletedCounts["categorization_candidates"] = categorizationDeleted
            }

            // Delete main entities in dependency order
            for (entity in deletionOrder) {
                // The table name is spliced into the SQL text rather than bound as a parameter, so
                // it must be a plain identifier taken from EntityType.
                val count = deleteFromTable(entity.tableName)
                deletedCounts[entity.tableName] = count

                // Reset sequence if it has one
                entity.sequenceName?.let { sequence ->
                    resetSequence(sequence)
                }
            }

            log.info("Database cleanup completed: $deletedCounts")

            return mapOf(
                "success" to true,
                "message" to "Selected data wiped and sequences reset",
                "deletedCounts" to deletedCounts,
                "entitiesDeleted" to entitiesToDelete.map { it.displayName },
                "warnings" to warnings,
                "errors" to errors
            )

        } catch (e: Exception) {
            log.error("Error during database cleanup", e)
            errors.add("Cleanup failed: ${e.message}")

            return mapOf(
                "success" to false,
                "message" to "Database cleanup failed",
                "deletedCounts" to deletedCounts,
                "errors" to errors,
                "error" to e.message
            )
        }
    }

    /**
     * Recursively finds all dependent entities that need to be deleted first
     */
    private fun determineEntitiesToDelete(selectedEntities: List<EntityType>): Set<EntityType> {
        val result = mutableSetOf<EntityType>()

        // Dependents are added before the entity itself, and the membership check keeps an entity
        // shared by several parents from being visited twice.
        fun addWithDependents(entity: EntityType) {
            if (entity !in result) {
                // First add all dependents (recursively)
                entity.dependents.forEach { addWithDependents(it) }
                // Then add this entity
                result.add(entity)
            }
        }

        // Order in this set does not matter, because getDeletionOrder fixes the real order. Any
        // entity missing from its list is never deleted.
        selectedEntities.forEach { addWithDependents(it) }
        return result
    }

    /**
     * Returns the proper deletion order to avoid foreign key constraint violations
     */
    private fun getDeletionOrder(entities: Set<EntityType>): List<EntityType> {
        // Define the order in which entities should be deleted
        val deletionOrder = listOf(
            EntityType.TRANSACTIONS,  // Delete transactions first
            EntityType.STAGING_TRANSACTIONS,
            EntityType.ACCOUNTS,
            EntityType.SUBCATEGORIES,
            EntityType.CATEGORIES,
            EntityType.BUCKETS,
            EntityType.OWNERS,
            EntityType.CORE_EVENTS
        )

        // Return only the entities that need to be deleted, in the proper order
        return deletionOrder.filter { it in entities }
    }

    private suspend fun deleteFromTable(tableName: String): Long {
        return try {
            val result = databaseClient
                .sql("DELETE FROM $tableName")
                .fetch()
                .rowsUpdated()
                .awaitSingle()

            log.debug("Deleted $result rows from $tableName")
            result
        } catch (e: Exception) {
            log.error("Error deleting from $tableName", e)
            // Rethrowing stops the whole run at the first failing table, and the outer catch
            // builds the failure result.
            throw e
        }
    }

    /**
     * After RESTART WITH 1 the next generated id is 1, which matches a table that was emptied just
     * before.
     */
    private suspend fun resetSequence(sequenceName: String) {
        try {
            // Reset sequence to start from 1
            databaseClient
                .sql("ALTER SEQUENCE $sequenceName RESTART WITH 1")
                .fetch()
                .rowsUpdated()
                .awaitSingle()

            log.debug("Reset sequence $sequenceName")
        } catch (e: Exception) {
            log.error("Error resetting sequence $sequenceName", e)
            throw e
        }
    }
}
