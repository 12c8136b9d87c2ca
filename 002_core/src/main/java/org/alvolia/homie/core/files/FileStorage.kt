package org.alvolia.homie.core.files

import java.io.InputStream

/** Backend for file content. [write] returns the storage key of the written bytes. */
interface FileStorage {
    /**
     * The returned key may differ from suggestedKey, so keep the returned one.
     */
    suspend fun write(
        suggestedKey: String,
        contentLength: Long? = null,
        contentType: String? = null,
        input: InputStream,
    ): String

    /**
     * The returned stream is open and the caller closes it.
     */
    suspend fun read(storageKey: String): InputStream

    suspend fun delete(storageKey: String): Boolean
}
