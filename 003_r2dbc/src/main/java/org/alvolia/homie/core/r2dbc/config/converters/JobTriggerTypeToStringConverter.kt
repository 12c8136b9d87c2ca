/*
 * Stores a JobTriggerType as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.jobs.JobTriggerType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class JobTriggerTypeToStringConverter : Converter<JobTriggerType, String> {
    /**
     * The reading side parses this text by name, so renames break old rows.
     */
    override fun convert(source: JobTriggerType): String = source.name
}
