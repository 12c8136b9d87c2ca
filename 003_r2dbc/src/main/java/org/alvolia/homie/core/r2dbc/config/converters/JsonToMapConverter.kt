/*
 * Reads a PostgreSQL JSON column value back into a string-keyed map by parsing its text with the
 * shared JsonMapper.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import io.r2dbc.postgresql.codec.Json
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.json.JsonMapper

@ReadingConverter
class JsonToMapConverter(
    private val objectMapper: JsonMapper
) : Converter<Json, Map<String, Any>> {
    
    override fun convert(source: Json): Map<String, Any> {
        // The anonymous TypeReference keeps the Map type argument at runtime. Malformed text, or
        // text that is not a JSON object, makes readValue throw.
        return objectMapper.readValue(source.asString(), object : TypeReference<Map<String, Any>>() {})
    }
}
