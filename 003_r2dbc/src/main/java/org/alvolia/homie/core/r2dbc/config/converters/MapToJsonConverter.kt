/*
 * Writes a string-keyed map to a PostgreSQL JSON value by serializing it to text with the shared
 * JsonMapper.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import io.r2dbc.postgresql.codec.Json
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter
import tools.jackson.databind.json.JsonMapper

@WritingConverter
class MapToJsonConverter(
    private val objectMapper: JsonMapper
) : Converter<Map<String, Any>, Json> {
    
    override fun convert(source: Map<String, Any>): Json {
        // An empty map serializes to {}, so it is stored as an empty JSON object rather than null.
        val jsonString = objectMapper.writeValueAsString(source)
        return Json.of(jsonString)
    }
}
