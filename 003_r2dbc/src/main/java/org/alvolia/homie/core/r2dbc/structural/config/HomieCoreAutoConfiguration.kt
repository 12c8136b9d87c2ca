/*
 * Wires the core sync pieces from the application's beans: registries built from all Concept and
 * Synchronization beans, a publisher chain, a SyncEngine, an APISyncEngine wrapper and an
 * integrity exception factory. Concept and Synchronization beans feed the two registries, which in
 * turn feed SyncEngine together with the primary SyncEventPublisher. That publisher is the
 * composite, which forwards each result to the collected publishers, among them the event-log
 * publisher built here. Every bean is conditional, so an application can replace any of them by
 * declaring its own.
 */
package org.alvolia.homie.core.r2dbc.structural.config

import org.alvolia.homie.core.r2dbc.config.R2dbcConfiguration
import org.alvolia.homie.core.r2dbc.integrity.ConstraintMetadataProvider
import org.alvolia.homie.core.r2dbc.integrity.IntegrityExceptionFactory
import org.alvolia.homie.core.r2dbc.stream.R2dbcEventLogPublisher
import org.alvolia.homie.core.r2dbc.stream.R2dbcEventRecordPort
import org.alvolia.homie.core.r2dbc.structural.CompositeSyncEventPublisher
import org.alvolia.homie.core.stream.SyncEventPublisher
import org.alvolia.homie.core.structural.APISyncEngine
import org.alvolia.homie.core.structural.Concept
import org.alvolia.homie.core.structural.ConceptRegistry
import org.alvolia.homie.core.structural.SyncEngine
import org.alvolia.homie.core.structural.Synchronization
import org.alvolia.homie.core.structural.SynchronizationRegistry
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Primary

@AutoConfiguration
@ComponentScan(
    basePackages = [
        "org.alvolia.homie.core.r2dbc.structural",
        "org.alvolia.homie.core.r2dbc.persistence"
    ]
)
@Import(R2dbcConfiguration::class)
@EnableConfigurationProperties(CoreProperties::class)
class HomieCoreAutoConfiguration {

    /**
     * associateBy keys each concept by its name; if two concepts share a name, the later one in
     * the list silently replaces the earlier.
     */
    @Bean
    @ConditionalOnMissingBean
    fun conceptRegistry(concepts: List<Concept>): ConceptRegistry =
        ConceptRegistry(concepts.associateBy { it.name })

    @Bean
    @ConditionalOnMissingBean
    fun synchronizationRegistry(synchronizations: List<Synchronization>): SynchronizationRegistry =
        SynchronizationRegistry(synchronizations)

    @Primary
    @Bean
    @ConditionalOnMissingBean(name = ["compositeSyncEventPublisher"])
    fun compositeSyncEventPublisher(delegates: List<SyncEventPublisher>): SyncEventPublisher =
        CompositeSyncEventPublisher(delegates)

    /**
     * includeMetaInPayload is read once, when the bean is created, so later changes to the
     * property are not seen by this publisher.
     */
    @Bean
    @ConditionalOnMissingBean(name = ["eventLogSyncEventPublisher"])
    fun eventLogSyncEventPublisher(
        eventSink: R2dbcEventRecordPort,
        props: CoreProperties
    ): SyncEventPublisher = R2dbcEventLogPublisher(
        sink = eventSink,
        includeMetaInPayload = props.includeMetaInPayload
    )

    @Bean
    @ConditionalOnMissingBean
    fun syncEngine(
        conceptRegistry: ConceptRegistry,
        synchronizationRegistry: SynchronizationRegistry,
        syncEventPublisher: SyncEventPublisher
    ): SyncEngine = SyncEngine(
        concepts = conceptRegistry.concepts,
        synchronizations = synchronizationRegistry.synchronizations,
        publisher = syncEventPublisher
    )

    @Bean
    @ConditionalOnMissingBean
    fun safeSyncEngineFacade(syncEngine: SyncEngine): APISyncEngine =
        APISyncEngine(syncEngine)

    /**
     * constraintMetadata() is called a single time, at bean creation, and its result is passed to
     * the factory.
     */
    @Bean
    @ConditionalOnMissingBean
    fun homieIntegrityExceptionFactory(
        metadataProvider: ConstraintMetadataProvider
    ): IntegrityExceptionFactory =
        IntegrityExceptionFactory(metadataProvider.constraintMetadata())
}
