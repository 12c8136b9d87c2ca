/*
 * Supplies the application's ObjectMapper, able to build Kotlin classes through their constructors
 * and to handle java.time types.
 */
package org.alvolia.homie.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class JacksonConfig {

    @Bean
    fun objectMapper(): ObjectMapper {
        return ObjectMapper().apply {
            registerKotlinModule()
            registerModule(JavaTimeModule())
            // java.time values are written as ISO-8601 text instead of numeric timestamps.
            disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        }
    }
}
