/*
 * Stores a FileStatus as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.files.FileStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class FileStatusToStringConverter : Converter<FileStatus, String> {
    /**
     * Renaming a constant stops previously written rows from reading back.
     */
    override fun convert(source: FileStatus): String = source.name
}
