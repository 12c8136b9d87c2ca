/*
 * Implements FileStorage on the local file system by mapping each storage key to a path under
 * rootDir. Write, read and delete all go through resolveKey, which normalizes the path and rejects
 * keys that escape the root.
 */
package org.alvolia.homie.core.files

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Stores files under a single root directory. */
class LocalFileStoragePort(private val rootDir: Path) : FileStorage {
    init {
        Files.createDirectories(rootDir)
    }

    override suspend fun write(
        suggestedKey: String,
        contentLength: Long?,
        contentType: String?,
        input: InputStream,
    ): String {
        // Leading slashes are stripped so "/a/b" is stored as "a/b"; an absolute key would
        // otherwise resolve outside the root and fail the check.
        val storageKey = suggestedKey.trimStart('/')
        val targetPath = resolveKey(storageKey)
        Files.createDirectories(targetPath.parent)
        // use closes the input even if the copy fails; REPLACE_EXISTING overwrites any file
        // already at that key.
        input.use { ins ->
            Files.copy(ins, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
        return storageKey
    }

    override suspend fun read(storageKey: String): InputStream {
        val path = resolveKey(storageKey)
        check(Files.exists(path)) { "Storage file not found for key '$storageKey'" }
        return Files.newInputStream(path)
    }

    override suspend fun delete(storageKey: String): Boolean {
        val path = resolveKey(storageKey)
        if (!Files.exists(path)) return false
        Files.delete(path)
        return true
    }

    private fun resolveKey(storageKey: String): Path {
        val base = rootDir.toAbsolutePath().normalize()
        // For example, root /data with key "../x" normalizes to /x, so it fails startsWith and
        // throws IllegalArgumentException.
        val path = base.resolve(storageKey).normalize()
        require(path.startsWith(base)) { "Storage key '$storageKey' resolves outside the storage root" }
        return path
    }
}
