/*
 * Stores an ActionStatus as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class ActionStatusToStringConverter : Converter<ActionStatus, String> {
    /**
     * For any constant, the output equals its declared name, case included.
     */
    override fun convert(source: ActionStatus): String = source.name
}
