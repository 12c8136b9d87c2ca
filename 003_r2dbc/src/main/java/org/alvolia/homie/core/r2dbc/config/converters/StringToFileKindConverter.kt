/*
 * Reads a stored FileKind name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.files.FileKind
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToFileKindConverter : Converter<String, FileKind> {
    /**
     * An unknown or differently cased name throws IllegalArgumentException.
     */
    override fun convert(source: String): FileKind = FileKind.valueOf(source)
}
