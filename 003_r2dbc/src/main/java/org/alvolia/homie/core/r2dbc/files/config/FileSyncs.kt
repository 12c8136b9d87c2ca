/*
 * Registers one Synchronization bean, built with the sync DSL, that links a completion in one
 * concept to an action invoked on another.
 */
package org.alvolia.homie.core.r2dbc.files.config

import org.alvolia.homie.core.structural.Synchronization
import org.alvolia.homie.core.structural.sync
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.context.annotation.Bean

@AutoConfiguration
class FileSyncs {

    /**
     * Example: when Backup's runFull completes, invoke File's metadata action.
     */
    @Bean
    fun exampleFileSync(): Synchronization {
        return sync("ExampleFileSync") {
            whenCompletion("Backup", "runFull", "b")
            // The lambda ignores both of its arguments, so every invocation gets the same id map.
            thenInvoke("File", "metadata") { _, _ ->
                mapOf("id" to /* placeholder id */ -1L)
            }
        }
    }
}
