/*
 * Holds the strings used to address the File concept: its concept and action names, the keys of
 * its output fields, and two builders that wrap a file id into a metadata or delete invocation.
 */
package org.alvolia.homie.core.files

import org.alvolia.homie.core.structural.ActionInvocation

object Files {
    const val CONCEPT = "File"
    const val ACTION_METADATA = "metadata"
    const val ACTION_DELETE = "delete"

    const val OUTPUT_ID = "id"
    const val OUTPUT_KIND = "kind"
    const val OUTPUT_LOGICAL_NAME = "logicalName"
    const val OUTPUT_DESCRIPTION = "description"
    const val OUTPUT_CONTENT_TYPE = "contentType"
    const val OUTPUT_SIZE_BYTES = "sizeBytes"
    const val OUTPUT_STATUS = "status"
    const val OUTPUT_STORAGE_KEY = "storageKey"
    const val OUTPUT_CREATED_AT = "createdAt"
    const val OUTPUT_UPDATED_AT = "updatedAt"
    const val OUTPUT_PROJECT = "project"
    const val OUTPUT_OWNER_ID = "ownerId"
    const val OUTPUT_TAGS = "tags"
    const val OUTPUT_DELETED = "deleted"

    /**
     * The input key is the literal "id", which matches the value of OUTPUT_ID.
     */
    fun actionMetadata(id: Long): ActionInvocation =
        ActionInvocation(
            concept = CONCEPT,
            name = ACTION_METADATA,
            input = mapOf("id" to id),
        )

    /**
     * For example, actionDelete(7, true) yields the input {id=7, deleteContent=true}.
     */
    fun actionDelete(id: Long, deleteContent: Boolean): ActionInvocation =
        ActionInvocation(
            concept = CONCEPT,
            name = ACTION_DELETE,
            input = mapOf("id" to id, "deleteContent" to deleteContent),
        )
}
