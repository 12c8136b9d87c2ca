/*
 * Adapts FilePort to the FileCatalog interface, mostly by passing calls straight through.
 */
package org.alvolia.homie.core.r2dbc.files.config

import java.time.Instant
import org.alvolia.homie.core.files.FileCatalog
import org.alvolia.homie.core.files.FileDescriptor
import org.alvolia.homie.core.files.FileKind
import org.alvolia.homie.core.files.FilePort
import org.alvolia.homie.core.files.FileStatus
import org.springframework.stereotype.Service

@Service
class FileCatalogImpl(private val service: FilePort) :
    FileCatalog {

    override suspend fun save(descriptor: FileDescriptor): FileDescriptor {
        // Upserts by id: an unknown id is created, and a known one is updated. A null update
        // result throws IllegalStateException.
        return if (!service.existsById(descriptor.id)) {
            service.create(descriptor)
        } else {
            checkNotNull(service.update(descriptor)) { "FileDescriptor id=${descriptor.id} not found" }
        }
    }

    override suspend fun findById(id: Long): FileDescriptor? {
        return service.findById(id)
    }

    override suspend fun findByKindAndTags(
        kind: FileKind,
        tags: Map<String, String>,
        limit: Int,
    ): List<FileDescriptor> {
        // Loads every AVAILABLE file of the kind, then filters, sorts and limits them in memory. A
        // file matches only if each requested key has an equal value, so an empty map matches all.
        // For example, {a=1} keeps {a=1,b=2} and drops {a=2}, and the result is the newest first.
        return service.findByKindAndStatus(kind, FileStatus.AVAILABLE)
            .filter { file ->
                tags.all { (key, value) ->
                    file.tags[key] == value
                }
            }
            .sortedByDescending { it.createdAt }
            .take(limit)
    }

    override suspend fun markDeleted(id: Long, now: Instant): Boolean {
        return service.markDeleted(id, now)
    }
}
