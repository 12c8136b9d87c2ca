package org.alvolia.homie.backup

import java.time.Instant
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.slf4j.LoggerFactory
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.codec.multipart.FilePart
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController

/**
 * REST API for backup and restore operations.
 * 
 * Endpoints:
 * - GET /api/backup/export - Generate backup JSON file
 * - POST /api/backup/restore - Restore from uploaded backup JSON (WIPES DATA!)
 * - POST /api/backup/validate - Validate backup file structure without restoring
 * - GET /api/backup/metadata - Get database statistics for preview
 */
@RestController
@RequestMapping("/api/backup")
class BackupController(
    private val backupService: BackupService,
    private val restoreService: RestoreService
) {
    companion object {
        private val log = LoggerFactory.getLogger(BackupController::class.java)
    }
    
    /**
     * Exports all data as a JSON file (optionally gzip compressed).
     * 
     * @param compress If true (default), returns gzip-compressed file
     * @return File download response
     */
    @GetMapping("/export")
    suspend fun exportBackup(
        @RequestParam(defaultValue = "true") compress: Boolean
    ): ResponseEntity<ByteArray> {
        log.info("Exporting backup (compress=$compress)")
        
        val backupBytes = backupService.generateBackupJson(compress)
        
        // Instant.toString gives ISO-8601 text with colons, such as 12:30:05, which become
        // 12-30-05 here because colons are not allowed in file names on some systems.
        val timestamp = Instant.now().toString().replace(":", "-")
        val extension = if (compress) "json.gz" else "json"
        val filename = "homie-backup-$timestamp.$extension"
        
        val headers = HttpHeaders().apply {
            contentDisposition = ContentDisposition.attachment()
                .filename(filename)
                .build()
            // Gzip output is not JSON text, so compressed downloads are sent as a generic byte
            // stream.
            contentType = if (compress) MediaType.APPLICATION_OCTET_STREAM else MediaType.APPLICATION_JSON
            // The length is taken from the finished byte array, so it matches the body exactly in
            // both modes.
            contentLength = backupBytes.size.toLong()
        }
        
        return ResponseEntity.ok()
            .headers(headers)
            .body(backupBytes)
    }
    
    /**
     * Gets metadata about the current database state.
     */
    @GetMapping("/metadata")
    suspend fun getMetadata(): BackupMetadata {
        log.info("Fetching backup metadata")
        return backupService.getMetadata()
    }
    
    /**
     * Validates a backup file without actually restoring it.
     * 
     * @param filePart The uploaded backup file
     * @param compress Whether the file is gzip compressed
     * @return Validation result
     */
    @PostMapping("/validate", consumes = [MediaType.MULTIPART_FORM_DATA_VALUE])
    suspend fun validateBackup(
        @RequestPart("file") filePart: FilePart,
        @RequestParam(defaultValue = "true") compress: Boolean
    ): ResponseEntity<ValidationResult> {
        log.info("Validating backup file: ${filePart.filename()}")
        
        val bytes = readFilePart(filePart)
        val result = restoreService.validateBackup(bytes, compress)
        
        return ResponseEntity.ok(result)
    }
    
    /**
     * Restores the database from a backup file.
     * 
     * ⚠️ WARNING: THIS WIPES ALL EXISTING DATA!
     * 
     * @param filePart The uploaded backup file
     * @param compress Whether the file is gzip compressed
     * @return Restore result, with status 500 when the restore did not succeed
     */
    @PostMapping("/restore", consumes = [MediaType.MULTIPART_FORM_DATA_VALUE])
    suspend fun restoreBackup(
        @RequestPart("file") filePart: FilePart,
        @RequestParam(defaultValue = "true") compress: Boolean
    ): ResponseEntity<RestoreResult> {
        log.warn("RESTORE requested - this will WIPE ALL DATA. File: ${filePart.filename()}")
        
        val bytes = readFilePart(filePart)
        val result = restoreService.restoreBackup(bytes, compress)
        
        // A failed restore still returns its result body so the caller can see what went wrong;
        // only the status changes to 500.
        return if (result.success) {
            ResponseEntity.ok(result)
        } else {
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(result)
        }
    }
    
    /**
     * Reads the entire contents of a FilePart into a byte array.
     */
    private suspend fun readFilePart(filePart: FilePart): ByteArray {
        // reduce emits nothing for an upload with no content, which is why the result can be null.
        val dataBuffer = filePart.content()
            .reduce { acc, buf ->
                acc.write(buf)
                // The first buffer becomes the accumulator and is kept; every later buffer is
                // copied into it and released here so its memory is not leaked.
                DataBufferUtils.release(buf)
                acc
            }
            .awaitSingleOrNull() ?: return ByteArray(0) // an empty upload has no buffer at all
        
        // The whole upload is held in memory; the array is sized to the readable bytes of the
        // merged buffer, which is released right after the copy.
        val bytes = ByteArray(dataBuffer.readableByteCount())
        dataBuffer.read(bytes)
        DataBufferUtils.release(dataBuffer)
        
        return bytes
    }
}
