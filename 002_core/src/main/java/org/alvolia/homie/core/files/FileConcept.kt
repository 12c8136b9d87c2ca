/*
 * Exposes file operations as a concept named File that answers action invocations with lists of
 * results. handle picks a branch by the invocation name: metadata reads a descriptor from the
 * catalog, delete hands off to the file manager, and any other name fails. Every path returns
 * exactly one completion result, so callers never get an empty list. The id input is checked
 * before any catalog or manager call.
 */
package org.alvolia.homie.core.files

import org.alvolia.homie.core.structural.ActionErrorType
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
import org.alvolia.homie.core.structural.ActionType
import org.alvolia.homie.core.structural.Concept
import org.alvolia.homie.core.structural.asSuccess
import org.alvolia.homie.core.structural.withFailure

/**
 * Metadata reads go only through the catalog and deletions only through the file manager; the
 * class holds no other state.
 */
class FileConcept(
    private val catalog: FileCatalog,
    private val fileManager: FileManager
) : Concept {

    override val name: String = "File"

    /**
     * An unknown action name yields a BUSINESS_RULE failure that echoes the requested name; for
     * example, 'rename' gives code UNKNOWN_FILE_ACTION with empty output.
     */
    override suspend fun handle(invocation: ActionInvocation): List<ActionResult> =
        when (invocation.name) {
            "metadata" -> handleMetadata(invocation)
            "delete" -> handleDelete(invocation)
            else -> listOf(
                ActionResult(
                    concept = name,
                    name = invocation.name,
                    type = ActionType.COMPLETION,
                    output = emptyMap()
                ).withFailure(
                    errorType = ActionErrorType.BUSINESS_RULE,
                    code = "UNKNOWN_FILE_ACTION",
                    message = "Unsupported file action '${invocation.name}'"
                )
            )
        }

    private suspend fun handleMetadata(invocation: ActionInvocation): List<ActionResult> {
        // Accepts any numeric type and truncates it to Long, so 7.9 becomes 7; a missing key, a
        // null or a string such as "7" gives null.
        val fileId = (invocation.input["id"] as? Number)?.toLong()
        if (fileId == null) {
            return listOf(
                ActionResult(
                    concept = name,
                    name = "metadata",
                    type = ActionType.COMPLETION,
                    output = emptyMap()
                ).withFailure(
                    errorType = ActionErrorType.VALIDATION,
                    code = "FILE_ID_REQUIRED",
                    message = "Input 'id' is required."
                )
            )
        }

        // A missing descriptor is reported as a VALIDATION failure rather than a business-rule
        // one, with the id in the message.
        val discovered = catalog.findById(fileId)
            ?: return listOf(
                ActionResult(
                    concept = name,
                    name = "metadata",
                    type = ActionType.COMPLETION,
                    output = emptyMap()
                ).withFailure(
                    errorType = ActionErrorType.VALIDATION,
                    code = "FILE_NOT_FOUND",
                    message = "File id=$fileId not found."
                )
            )

        // Enum fields are sent as their names and timestamps as Instant.toString text, so the
        // output holds plain values rather than domain types.
        return listOf(
            ActionResult(
                concept = name,
                name = "metadata",
                type = ActionType.COMPLETION,
                output = mapOf(
                    "id" to discovered.id,
                    "kind" to discovered.kind.name,
                    "logicalName" to discovered.logicalName,
                    "description" to discovered.description,
                    "contentType" to discovered.contentType,
                    "sizeBytes" to discovered.sizeBytes,
                    "status" to discovered.status.name,
                    "storageKey" to discovered.storageKey,
                    "createdAt" to discovered.createdAt.toString(),
                    "updatedAt" to discovered.updatedAt.toString(),
                    "project" to discovered.project,
                    "ownerId" to discovered.ownerId,
                    "tags" to discovered.tags
                )
            ).asSuccess()
        )
    }

    private suspend fun handleDelete(invocation: ActionInvocation): List<ActionResult> {
        // The id is parsed the same way as in metadata, but no catalog lookup follows, so this
        // branch does not check that the file exists.
        val fileId = (invocation.input["id"] as? Number)?.toLong()
        if (fileId == null) {
            return listOf(
                ActionResult(
                    concept = name,
                    name = "delete",
                    type = ActionType.COMPLETION,
                    output = emptyMap()
                ).withFailure(
                    errorType = ActionErrorType.VALIDATION,
                    code = "FILE_ID_REQUIRED",
                    message = "Input 'id' is required."
                )
            )
        }

        // Stored content is removed too unless the caller opts out.
        val deleteContent = invocation.input["deleteContent"] as? Boolean ?: true
        // The result is a success whatever the manager returns; a false deleted flag is passed
        // through in the output rather than turned into a failure.
        val deleted = fileManager.deleteFile(fileId = fileId, deleteContent = deleteContent)
        return listOf(
            ActionResult(
                concept = name,
                name = "delete",
                type = ActionType.COMPLETION,
                output = mapOf(
                    "id" to fileId,
                    "deleted" to deleted
                )
            ).asSuccess()
        )
    }
}
