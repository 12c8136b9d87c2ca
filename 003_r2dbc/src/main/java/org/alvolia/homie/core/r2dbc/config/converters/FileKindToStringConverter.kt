/*
 * Stores a FileKind as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.files.FileKind
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class FileKindToStringConverter : Converter<FileKind, String> {
    /**
     * The output keeps the declared case, which the reader matches exactly.
     */
    override fun convert(source: FileKind): String = source.name
}
