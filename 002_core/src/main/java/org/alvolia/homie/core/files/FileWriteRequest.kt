/*
 * Carries the details supplied for writing a file. Only kind and logical name are required;
 * everything else, including expected size and checksum, defaults to null or an empty tag map.
 */
package org.alvolia.homie.core.files

import java.time.Instant

data class FileWriteRequest(
    val kind: FileKind,
    val logicalName: String,
    val description: String? = null,
    val ownerId: Long? = null,
    val project: String? = null,
    val tags: Map<String, String> = emptyMap(),
    val contentType: String? = null,
    val expectedSizeBytes: Long? = null,
    val expectedChecksum: String? = null,
    val createdByConcept: String? = null,
    val createdByAction: String? = null,
    val createdCorrelationId: String? = null,
    val createdAt: Instant? = null,
)
