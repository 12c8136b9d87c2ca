/*
 * Reads a stored ActionErrorType name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionErrorType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToActionErrorTypeConverter : Converter<String, ActionErrorType> {
    /**
     * valueOf matches case-sensitively and throws IllegalArgumentException for any text that names
     * no constant.
     */
    override fun convert(source: String): ActionErrorType = ActionErrorType.valueOf(source)
}
