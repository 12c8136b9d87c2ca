/*
 * Reads a stored ActionType name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToActionTypeConverter : Converter<String, ActionType> {
    /**
     * valueOf needs an exact, case-sensitive name match or it throws IllegalArgumentException.
     */
    override fun convert(source: String): ActionType = ActionType.valueOf(source)
}
