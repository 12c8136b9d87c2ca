/*
 * Stores an ActionErrorType as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionErrorType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class ActionErrorTypeToStringConverter : Converter<ActionErrorType, String> {
    /**
     * Renaming a constant breaks reading of rows written earlier.
     */
    override fun convert(source: ActionErrorType): String = source.name
}
