/*
 * Binds the categorization.strategy property to a mutable string and parses it into a strategy
 * enum on each read.
 */
package org.alvolia.homie.staging.categorization

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "categorization")
open class CategorizationConfig {
    /**
     * Used when the property is not set.
     */
    var strategy: String = "RULES_WITH_LLM_FALLBACK"

    fun getStrategyEnum(): CategorizationStrategy {
        return CategorizationStrategy.fromString(strategy)
    }
}
