/*
 * Stores an ActionType as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class ActionTypeToStringConverter : Converter<ActionType, String> {
    /**
     * The reading side matches this text by name, so renames break old rows.
     */
    override fun convert(source: ActionType): String = source.name
}
