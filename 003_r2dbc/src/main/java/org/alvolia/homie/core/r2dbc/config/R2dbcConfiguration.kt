/*
 * Sets up Spring Data R2DBC for this module. It turns on repository scanning in four packages and
 * enables auditing. It also registers one conversion set that maps Map properties to PostgreSQL
 * JSON values, and maps domain enums to and from their constant names stored as text. The
 * converters hold no state except the shared JsonMapper held by the two JSON converters.
 */
package org.alvolia.homie.core.r2dbc.config

import org.alvolia.homie.core.r2dbc.config.converters.ActionErrorTypeToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.ActionStatusToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.ActionTypeToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.FileKindToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.FileStatusToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.JobStatusToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.JobTriggerTypeToStringConverter
import org.alvolia.homie.core.r2dbc.config.converters.JsonToMapConverter
import org.alvolia.homie.core.r2dbc.config.converters.MapToJsonConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToActionErrorTypeConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToActionStatusConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToActionTypeConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToFileKindConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToFileStatusConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToJobStatusConverter
import org.alvolia.homie.core.r2dbc.config.converters.StringToJobTriggerTypeConverter
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.data.r2dbc.config.EnableR2dbcAuditing
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions
import org.springframework.data.r2dbc.dialect.PostgresDialect
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories
import tools.jackson.databind.json.JsonMapper

/**
 * Repository interfaces are discovered only in the four packages listed, so a repository placed in
 * any other package gets no bean unless its package is added here.
 */
@Configuration
@EnableR2dbcRepositories(
    basePackages = [
        "org.alvolia.homie.core.r2dbc.structural.db",
        "org.alvolia.homie.core.r2dbc.jobs.db",
        "org.alvolia.homie.core.r2dbc.files.db",
        "org.alvolia.homie.core.r2dbc.persistence"
    ]
)
/**
 * Enables auditing, so Spring Data fills in auditing annotations on entities, such as creation and
 * modification timestamps, when entities are saved.
 */
@EnableR2dbcAuditing
class R2dbcConfiguration {

    /**
     * Spring injects the JsonMapper bean, so one must exist in the context. The same mapper
     * instance is shared by both JSON converters.
     */
    @Bean
    fun r2dbcCustomConversions(objectMapper: JsonMapper): R2dbcCustomConversions {
        // Each writing converter is paired with a reading converter for the same type, so a value
        // written by one side is read back by the other. Dropping either half breaks only that
        // direction.
        val converters = listOf(
            // JSON converters
            MapToJsonConverter(objectMapper),
            JsonToMapConverter(objectMapper),
            
            // Enum converters for actions
            ActionTypeToStringConverter(),
            StringToActionTypeConverter(),
            ActionStatusToStringConverter(),
            StringToActionStatusConverter(),
            ActionErrorTypeToStringConverter(),
            StringToActionErrorTypeConverter(),
            
            // Enum converters for jobs
            JobTriggerTypeToStringConverter(),
            StringToJobTriggerTypeConverter(),
            JobStatusToStringConverter(),
            StringToJobStatusConverter(),
            
            // Enum converters for files
            FileKindToStringConverter(),
            StringToFileKindConverter(),
            FileStatusToStringConverter(),
            StringToFileStatusConverter()
        )
        
        // Combines the PostgreSQL dialect's built-in store conversions with these custom ones, so
        // dialect-specific types still convert while the listed converters handle their own source
        // and target types.
        return R2dbcCustomConversions.of(PostgresDialect.INSTANCE, converters)
    }
}
