/*
 * Registers CORS rules for every /api path, reading allowed origins from a comma-separated
 * property that defaults to localhost port 3000, and allows credentials.
 */
package org.alvolia.homie.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.config.CorsRegistry
import org.springframework.web.reactive.config.WebFluxConfigurer

@Configuration
class CorsConfig(
    @Value("\${cors.allowed-origins:http://localhost:3000}")
    private val allowedOrigins: String
) : WebFluxConfigurer {

    override fun addCorsMappings(registry: CorsRegistry) {
        // For "a.com, ,b.com" this gives a.com and b.com: entries are trimmed and blanks dropped,
        // so stray commas or spaces never become empty origins.
        val origins = allowedOrigins.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()

        registry.addMapping("/api/**")
            .allowedOrigins(*origins)
            .allowedMethods("GET", "POST", "PUT", "DELETE", "OPTIONS")
            .allowedHeaders("*")
            .allowCredentials(true)
    }
}
