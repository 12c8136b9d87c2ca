/*
 * Stores a JobStatus as the exact text of its constant name.
 */
package org.alvolia.homie.core.r2dbc.config.converters

import org.alvolia.homie.core.jobs.JobStatus
import org.springframework.core.convert.converter.Converter
import org.springframework.data.convert.WritingConverter

@WritingConverter
class JobStatusToStringConverter : Converter<JobStatus, String> {
    /**
     * The output equals the declared name, case included, for every constant.
     */
    override fun convert(source: JobStatus): String = source.name
}
