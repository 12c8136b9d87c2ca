/*
 * Runs schema migrations at startup over a separate blocking JDBC pool, because Flyway works
 * through JDBC while the category service shown here talks to the database through R2DBC. A data
 * source built from the spring.datasource properties feeds both a transaction manager and the
 * Flyway bean. Spring calls migrate once the Flyway bean is created, which applies the scripts
 * found under db/migration.
 */
package org.alvolia.homie.config

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.flywaydb.core.Flyway
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.PlatformTransactionManager
import javax.sql.DataSource

@Configuration
class FlywayConfig {

    @Bean
    @Qualifier("flywayDataSource")
    fun flywayDataSource(
        @Value("\${spring.datasource.url}") url: String,
        @Value("\${spring.datasource.username}") username: String,
        @Value("\${spring.datasource.password}") password: String
    ): DataSource {
        val config = HikariConfig()
        config.jdbcUrl = url
        config.username = username
        config.password = password
        // A cap of two connections keeps this extra pool small alongside the reactive one.
        config.maximumPoolSize = 2
        return HikariDataSource(config)
    }

    @Bean("flywayTransactionManager")
    fun flywayTransactionManager(
        @Qualifier("flywayDataSource") dataSource: DataSource
    ): PlatformTransactionManager {
        return DataSourceTransactionManager(dataSource)
    }

    @Bean(initMethod = "migrate")
    fun flyway(
        @Qualifier("flywayDataSource") flywayDataSource: DataSource
    ): Flyway {
        // baselineOnMigrate lets Flyway adopt a database that already has tables but no history
        // table, baselining it instead of failing.
        return Flyway.configure()
            .dataSource(flywayDataSource)
            .locations("classpath:db/migration")
            .baselineOnMigrate(true)
            .load()
    }
}
