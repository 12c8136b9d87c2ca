/*
 * Reads a stored FileStatus name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.files.FileStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToFileStatusConverter : Converter<String, FileStatus> {
    /**
     * valueOf throws IllegalArgumentException when the text names no constant, case included.
     */
    override fun convert(source: String): FileStatus = FileStatus.valueOf(source)
}
