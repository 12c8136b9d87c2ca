/*
 * Reads a stored ActionStatus name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.structural.ActionStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToActionStatusConverter : Converter<String, ActionStatus> {
    /**
     * Text with different case or an unknown name throws IllegalArgumentException.
     */
    override fun convert(source: String): ActionStatus = ActionStatus.valueOf(source)
}
