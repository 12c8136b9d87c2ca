/*
 * Keeps a metadata catalog and a byte store in step for each file record. Creating a file first
 * saves a REGISTERED descriptor with no storage key. It then builds a suggested key from the kind,
 * the UTC creation year and month, and the cleaned logical name. The content is written under that
 * key, and the descriptor is saved again with the key that storage returned and AVAILABLE status.
 * registerFileOnly followed by storeContent splits this into two calls. Reading needs a stored
 * key, deleting may remove the bytes before marking the record deleted, and every timestamp comes
 * from the injected nowProvider.
 */
package org.alvolia.homie.core.files

import java.io.InputStream
import java.time.Instant
import java.time.ZoneOffset

/**
 * Çağıran katmanların dosya işlemlerini tek noktadan yaptığı servis.
 *
 * Sorumluluklar:
 * - Yeni metadata kaydi uretir (`status=REGISTERED`).
 * - Content yazimi basariliysa kaydi `storageKey/status=AVAILABLE` olacak sekilde update eder.
 * - Content okuma sirasinda descriptor ve stream'i birlikte doner.
 * - Silme islemini soft-delete olarak yurutur (content istenirse fiziksel olarak temizlenir).
 */
class FileManager(
    private val catalog: FileCatalog,
    private val storage: FileStorage,
    private val nowProvider: () -> Instant = { Instant.now() }
) {

    /**
     * Descriptor olusturur ve icerigi storage'a yazar.
     */
    suspend fun createAndStore(
        request: FileWriteRequest,
        content: InputStream
    ): FileDescriptor {
        // A createdAt given in the request wins over the clock, and the same instant fills both
        // createdAt and updatedAt.
        val now = request.createdAt ?: nowProvider()
        val descriptor = FileDescriptor(
            id = 0L,
            kind = request.kind,
            logicalName = request.logicalName,
            description = request.description,
            ownerId = request.ownerId,
            project = request.project,
            tags = request.tags,
            contentType = request.contentType,
            sizeBytes = request.expectedSizeBytes,
            checksum = request.expectedChecksum,
            storageKey = null,
            status = FileStatus.REGISTERED,
            createdByConcept = request.createdByConcept,
            createdByAction = request.createdByAction,
            createdCorrelationId = request.createdCorrelationId,
            createdAt = now,
            updatedAt = now
        )

        // The record is saved before any bytes are written, so if storage.write throws, it stays
        // REGISTERED with a null storageKey. The key is built from the saved copy, so its id is
        // what the empty-name fallback uses.
        val saved = catalog.save(descriptor)
        val suggestedKey = buildSuggestedKey(saved)

        // Storage may return a key other than the suggestion, and only the returned key is
        // recorded, which openForRead and deleteFile later rely on.
        val storageKey = storage.write(
            suggestedKey = suggestedKey,
            contentLength = request.expectedSizeBytes,
            contentType = request.contentType,
            input = content
        )

        // updatedAt takes a fresh clock reading here, so it can be later than createdAt.
        val updated = saved.copy(
            storageKey = storageKey,
            status = FileStatus.AVAILABLE,
            updatedAt = nowProvider()
        )

        return catalog.save(updated)
    }

    /**
     * Sadece kayit olusturur (icerik sonradan yazilacak).
     */
    suspend fun registerFileOnly(
        request: FileWriteRequest
    ): FileDescriptor {
        val now = request.createdAt ?: nowProvider()
        val descriptor = FileDescriptor(
            id = 0L,
            kind = request.kind,
            logicalName = request.logicalName,
            description = request.description,
            ownerId = request.ownerId,
            project = request.project,
            tags = request.tags,
            contentType = request.contentType,
            sizeBytes = request.expectedSizeBytes,
            checksum = request.expectedChecksum,
            storageKey = null,
            status = FileStatus.REGISTERED,
            createdByConcept = request.createdByConcept,
            createdByAction = request.createdByAction,
            createdCorrelationId = request.createdCorrelationId,
            createdAt = now,
            updatedAt = now
        )
        return catalog.save(descriptor)
    }

    /**
     * Mevcut kaydin icerigini storage'a yazar (status=AVAILABLE).
     */
    suspend fun storeContent(
        fileId: Long,
        content: InputStream,
        contentLength: Long? = null,
        contentType: String? = null
    ): FileDescriptor {
        // A missing id throws IllegalStateException rather than returning null.
        val existing = checkNotNull(catalog.findById(fileId)) { "FileDescriptor id=$fileId not found" }
        val now = nowProvider()

        // The key is rebuilt from the stored createdAt and logicalName, so storing content again
        // for the same record suggests the same key.
        val suggestedKey = buildSuggestedKey(existing)
        // A null argument falls back to the stored size or content type.
        val storageKey = storage.write(
            suggestedKey = suggestedKey,
            contentLength = contentLength ?: existing.sizeBytes,
            contentType = contentType ?: existing.contentType,
            input = content
        )

        // A supplied length or type also replaces the recorded metadata, while nulls keep the old
        // values.
        val updated = existing.copy(
            storageKey = storageKey,
            status = FileStatus.AVAILABLE,
            contentType = contentType ?: existing.contentType,
            sizeBytes = contentLength ?: existing.sizeBytes,
            updatedAt = now
        )
        return catalog.save(updated)
    }

    /**
     * Dosyayi okunur modda acar. Cagiran tarafinda mutlaka `use {}` kullanmalisiniz.
     */
    suspend fun openForRead(fileId: Long): FileReadHandle {
        val descriptor = checkNotNull(catalog.findById(fileId)) { "FileDescriptor id=$fileId not found" }
        // A record that was only registered has no key yet and fails here.
        val storageKey = checkNotNull(descriptor.storageKey) { "FileDescriptor id=$fileId has no storageKey" }
        val stream = storage.read(storageKey)
        // The handle carries the open stream, so closing it is left to the caller.
        return FileReadHandle(descriptor, stream)
    }

    /**
     * Dosyayi siler. `deleteContent=true` ise fiziksel icerik de silinir.
     */
    suspend fun deleteFile(
        fileId: Long,
        deleteContent: Boolean = true
    ): Boolean {
        // An unknown id returns false without touching storage.
        val existing = catalog.findById(fileId) ?: return false
        val now = nowProvider()

        if (deleteContent) {
            // Bytes are removed before the record is marked, so if delete throws, the record is
            // never marked deleted.
            existing.storageKey?.let { storage.delete(it) }
        }

        // The Boolean from markDeleted is ignored, and the method returns true once the record was
        // found.
        catalog.markDeleted(fileId, now)
        return true
    }

    /**
     * Basit deterministik anahtar.
     * Format: `<kind>/<yil>/<ay>/<logical-name>`
     */
    private fun buildSuggestedKey(descriptor: FileDescriptor): String {
        val kindSegment = descriptor.kind.name.lowercase()
        // UTC keeps the year and month segments independent of the server time zone, and a month
        // value of 3 is padded to "03".
        val yearSegment = descriptor.createdAt.atZone(ZoneOffset.UTC).year
        val monthSegment = descriptor.createdAt.atZone(ZoneOffset.UTC).monthValue
            .toString()
            .padStart(2, '0')
        // For example, "a\..\b/./c" splits into a, .., b, ., c, which are kept as a, b, c and give
        // "a/b/c". A name that cleans to empty, such as "../", falls back to the id.
        val nameSegment = normalizeNameSegment(descriptor.logicalName).ifEmpty { descriptor.id.toString() }
        return "$kindSegment/$yearSegment/$monthSegment/$nameSegment"
    }

    /**
     * Mantiksal adi anahtar icinde kullanilabilir hale getirir:
     * bos, `.` ve `..` parcalari atilir, ayiraclar `/` olarak birlestirilir.
     */
    private fun normalizeNameSegment(logicalName: String): String =
        logicalName
            .split('/', '\\')
            .filter { it.isNotBlank() && it != "." && it != ".." }
            .joinToString("/")
}
