/*
 * Reads a stored JobTriggerType name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.jobs.JobTriggerType
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToJobTriggerTypeConverter : Converter<String, JobTriggerType> {
    /**
     * valueOf needs an exact, case-sensitive name match or it throws IllegalArgumentException.
     */
    override fun convert(source: String): JobTriggerType = JobTriggerType.valueOf(source)
}
