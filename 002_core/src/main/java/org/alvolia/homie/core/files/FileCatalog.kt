/*
 * Contract for storing file descriptors, looking them up by id or by kind and tags, and marking
 * them deleted.
 */
package org.alvolia.homie.core.files

import java.time.Instant

interface FileCatalog {
    suspend fun save(descriptor: FileDescriptor): FileDescriptor
    suspend fun findById(id: Long): FileDescriptor?
    suspend fun findByKindAndTags(
        kind: FileKind,
        tags: Map<String, String> = emptyMap(),
        limit: Int = 100
    ): List<FileDescriptor>
    suspend fun markDeleted(id: Long, now: Instant): Boolean
}
