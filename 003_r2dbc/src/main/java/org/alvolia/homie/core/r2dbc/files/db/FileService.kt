/*
 * Serves FilePort by wrapping the generic CRUD service around FileRepository. Domain objects go to
 * and from the database through the companion Mapper, which is also handed to the base class, so
 * reads and writes share one conversion. An id of 0 in the domain model stands for an unsaved
 * record and becomes a null entity id. The reverse mapping turns a null id back into 0. The
 * file-specific queries call the repository directly and convert each entity on the way out.
 */
package org.alvolia.homie.core.r2dbc.files.db

import java.time.Instant

import kotlinx.coroutines.flow.toList

import org.alvolia.homie.core.files.FileDescriptor
import org.alvolia.homie.core.files.FileKind
import org.alvolia.homie.core.files.FilePort
import org.alvolia.homie.core.files.FileStatus
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.springframework.stereotype.Service

/**
 * updateEntity builds a new entity that keeps the stored id from e. Every other field, including
 * createdAt and updatedAt, comes from the domain object d.
 */
@Service
class FileService(
    private val repository: FileRepository,
) : BaseCRUDService<FileDescriptor, FileDescriptorEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    updateEntity = { e, d ->
        FileDescriptorEntity(
            id = e.id,
            kind = d.kind,
            logicalName = d.logicalName,
            description = d.description,
            ownerId = d.ownerId,
            project = d.project,
            tags = d.tags,
            contentType = d.contentType,
            sizeBytes = d.sizeBytes,
            checksum = d.checksum,
            storageKey = d.storageKey,
            storageProvider = d.storageProvider,
            status = d.status,
            createdByConcept = d.createdByConcept,
            createdByAction = d.createdByAction,
            createdCorrelationId = d.createdCorrelationId,
            createdAt = d.createdAt,
            updatedAt = d.updatedAt,
        )
    }
), FilePort {

    // True when the update touched at least one row, so false means no row had that id.
    override suspend fun markDeleted(id: Long, now: Instant): Boolean =
        repository.markDeleted(id, now) > 0

    override suspend fun findByKindAndStatus(kind: FileKind, status: FileStatus): List<FileDescriptor> {
        // Enum names become the query's string parameters. The whole result is collected into a
        // list before mapping, which keeps the query's newest-first order.
        return repository.findByKindAndStatus(kind.name, status.name)
            .toList()
            .map { mapper.toDomain(it) }
    }

    companion object {

        class Mapper : org.alvolia.homie.core.r2dbc.persistence.Mapper<FileDescriptor, FileDescriptorEntity> {
            override fun toEntity(domain: FileDescriptor): FileDescriptorEntity {
                // An id of 0 becomes null so that saving inserts a new row. For example, a
                // descriptor built with id 0 is inserted and receives a generated id.
                return FileDescriptorEntity(
                    id = if (domain.id == 0L) null else domain.id,
                    kind = domain.kind,
                    logicalName = domain.logicalName,
                    description = domain.description,
                    ownerId = domain.ownerId,
                    project = domain.project,
                    tags = domain.tags,
                    contentType = domain.contentType,
                    sizeBytes = domain.sizeBytes,
                    checksum = domain.checksum,
                    storageKey = domain.storageKey,
                    storageProvider = domain.storageProvider,
                    status = domain.status,
                    createdByConcept = domain.createdByConcept,
                    createdByAction = domain.createdByAction,
                    createdCorrelationId = domain.createdCorrelationId,
                    createdAt = domain.createdAt,
                    updatedAt = domain.updatedAt,
                )
            }

            override fun toDomain(entity: FileDescriptorEntity): FileDescriptor {
                return FileDescriptor(
                    // unsaved entities have no id yet
                    id = entity.id ?: 0L,
                    kind = entity.kind,
                    logicalName = entity.logicalName,
                    description = entity.description,
                    ownerId = entity.ownerId,
                    project = entity.project,
                    tags = entity.tags,
                    contentType = entity.contentType,
                    sizeBytes = entity.sizeBytes,
                    checksum = entity.checksum,
                    storageKey = entity.storageKey,
                    storageProvider = entity.storageProvider,
                    status = entity.status,
                    createdByConcept = entity.createdByConcept,
                    createdByAction = entity.createdByAction,
                    createdCorrelationId = entity.createdCorrelationId,
                    createdAt = entity.createdAt,
                    updatedAt = entity.updatedAt,
                )
            }

        }

        /**
         * A single stateless instance, shared by the base class and findByKindAndStatus.
         */
        private val mapper = Mapper()
    }
}
