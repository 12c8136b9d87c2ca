/*
 * Describes one stored file as an immutable record: kind, naming, ownership, tags, storage
 * location, status and creation provenance.
 */
package org.alvolia.homie.core.files

import java.time.Instant

/**
 * Only kind, logicalName, createdAt and updatedAt lack defaults; id starts at 0 and status at
 * REGISTERED.
 */
data class FileDescriptor(
    val id: Long = 0L,
    val kind: FileKind,
    val logicalName: String,
    val description: String? = null,
    val ownerId: Long? = null,
    val project: String? = null,
    val tags: Map<String, Any> = emptyMap(),

    // Storage
    val contentType: String? = null,
    val sizeBytes: Long? = null,
    val checksum: String? = null,
    val storageKey: String? = null,
    val storageProvider: String? = null,
    val status: FileStatus = FileStatus.REGISTERED,

    // Creation provenance (when available)
    val createdByConcept: String? = null,
    val createdByAction: String? = null,
    val createdCorrelationId: String? = null,

    val createdAt: Instant,
    val updatedAt: Instant
)
