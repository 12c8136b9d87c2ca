/*
 * Maps one row of the core_file table to an immutable object for Spring Data R2DBC, binding each
 * constructor property to a column and marking id as the key.
 */
package org.alvolia.homie.core.r2dbc.files.db

import java.time.Instant

import org.alvolia.homie.core.files.FileKind
import org.alvolia.homie.core.files.FileStatus
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id marks a row that has not been inserted yet. createdAt and updatedAt default to the
 * moment the object is built when no value is passed, and tags defaults to an empty map.
 */
@Table("core_file")
class FileDescriptorEntity(
    @Id
    @Column("id") val id: Long? = null,
    @Column("kind") val kind: FileKind,
    @Column("logical_name") val logicalName: String,
    @Column("description") val description: String? = null,
    @Column("owner_id") val ownerId: Long? = null,
    @Column("project") val project: String? = null,
    @Column("tags") val tags: Map<String, Any> = HashMap(),
    @Column("content_type") val contentType: String? = null,
    @Column("size_bytes") val sizeBytes: Long? = null,
    @Column("checksum") val checksum: String? = null,
    @Column("storage_key") val storageKey: String? = null,
    @Column("storage_provider") val storageProvider: String? = null,
    @Column("status") val status: FileStatus,
    @Column("created_by_concept") val createdByConcept: String? = null,
    @Column("created_by_action") val createdByAction: String? = null,
    @Column("created_correlation_id") val createdCorrelationId: String? = null,
    @Column("created_at") val createdAt: Instant = Instant.now(),
    @Column("updated_at") val updatedAt: Instant = Instant.now(),
)
