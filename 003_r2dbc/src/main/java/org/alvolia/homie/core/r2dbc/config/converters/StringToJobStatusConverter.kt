/*
 * Reads a stored JobStatus name back into the matching enum constant.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.jobs.JobStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.ReadingConverter

@ReadingConverter
class StringToJobStatusConverter : Converter<String, JobStatus> {
    /**
     * An unknown or differently cased name throws IllegalArgumentException.
     */
    override fun convert(source: String): JobStatus = JobStatus.valueOf(source)
}
