package org.alvolia.homie.core.r2dbc.jobs.config

import org.alvolia.homie.core.jobs.JobConcept
import org.alvolia.homie.core.jobs.JobPort
import org.alvolia.homie.core.jobs.JobRunner
import org.alvolia.homie.core.r2dbc.config.R2dbcConfiguration
import org.alvolia.homie.core.structural.SyncEngine
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Import

@AutoConfiguration
@ComponentScan("org.alvolia.homie.core.r2dbc.jobs")
@Import(R2dbcConfiguration::class)
class JobAutoConfiguration {

    @Bean
    fun jobConcept(jobPort: JobPort): JobConcept =
        JobConcept(jobPort)

    @Bean
    fun jobRunner(jobPort: JobPort, syncEngine: SyncEngine): JobRunner =
        JobRunner(jobPort, syncEngine)
}
