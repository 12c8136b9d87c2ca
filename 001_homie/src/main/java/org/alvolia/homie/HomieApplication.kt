/*
 * Starts a Spring Boot application that scans for components under the homie package. It turns on
 * reactive R2DBC repositories only in the data packages listed below.
 */
package org.alvolia.homie

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.ComponentScan
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories

@SpringBootApplication
@ComponentScan(basePackages = ["org.alvolia.homie", "org.alvolia.homie.core.r2dbc"])
@EnableR2dbcRepositories(
    basePackages =
        [
            "org.alvolia.homie.owners.db",
            "org.alvolia.homie.buckets.db",
            "org.alvolia.homie.categories.db",
            "org.alvolia.homie.subcategories.db",
            "org.alvolia.homie.accounts.db",
            "org.alvolia.homie.transactions.db",
            "org.alvolia.homie.transactions.importer",
            "org.alvolia.homie.staging",
        ]
)
class HomieApplication

/**
 * Passes the command-line arguments through to Spring Boot as they are.
 */
fun main(args: Array<String>) {
    runApplication<HomieApplication>(*args)
}
