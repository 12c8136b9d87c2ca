package org.alvolia.homie.staging

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.reactive.awaitSingle
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.ResponseEntity
import org.springframework.http.codec.multipart.FilePart
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController

/**
 * REST Controller for staging transaction operations.
 */
@RestController
@RequestMapping("/api/staging/transactions")
class StagingTransactionController(
    private val repository: StagingTransactionRepository,
    private val service: StagingTransactionService
) {

    /**
     * Upload CSV file and create staging records.
     *
     * @param filePart uploaded CSV file
     * @return processing result, or an error if the file is rejected
     */
    @PostMapping("/upload", consumes = ["multipart/form-data"])
    suspend fun uploadCSV(@RequestPart("file") filePart: FilePart): ResponseEntity<*> {
        // Validate file
        val fileName = filePart.filename()
        // Only the file name is checked, ignoring case, so "DATA.CSV" passes and the content
        // itself is not inspected here.
        if (!fileName.endsWith(".csv", ignoreCase = true)) {
            return ResponseEntity.badRequest()
                .body(mapOf("error" to "Only CSV files are supported"))
        }

        // Read file content
        val fileContent = try {
            // join gathers every chunk of the upload into one buffer, so the whole file is held in
            // memory before decoding.
            val dataBuffer = DataBufferUtils.join(filePart.content()).awaitSingle()
            val bytes = ByteArray(dataBuffer.readableByteCount())
            dataBuffer.read(bytes)
            // The joined buffer may come from a pool and must be released once its bytes are
            // copied out, or that memory is not returned.
            DataBufferUtils.release(dataBuffer)
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Any read or join failure becomes a 400 that carries the exception message.
            return ResponseEntity.badRequest()
                .body(mapOf("error" to "Error reading file: ${e.message}"))
        }

        // Process CSV
        val result = service.processCSV(fileContent)

        // Only a Boolean true under "success" counts; a missing key or any other value yields 400
        // with the service result as the body.
        if (result["success"] == true) {
            return ResponseEntity.ok(result)
        } else {
            return ResponseEntity.badRequest().body(result)
        }
    }

    /**
     * Get all staging transactions in the repository's order.
     *
     * @return list of all staging transactions
     */
    @GetMapping
    suspend fun getAllStaged(): ResponseEntity<*> {
        // The flow is collected in full so "count" always equals the list length.
        val transactions = repository.findAllOrdered().toList()
        return ResponseEntity.ok(mapOf(
            "transactions" to transactions,
            "count" to transactions.size
        ))
    }

    /**
     * Get pending staging transactions.
     *
     * @return list of pending transactions
     */
    @GetMapping("/pending")
    suspend fun getPending(): ResponseEntity<*> {
        val transactions = repository.findPending().toList()
        return ResponseEntity.ok(mapOf(
            "transactions" to transactions,
            "count" to transactions.size
        ))
    }

    /**
     * Get staging statistics.
     *
     * @return statistics
     */
    @GetMapping("/stats")
    suspend fun getStatistics(): ResponseEntity<*> {
        val stats = service.getStatistics()
        return ResponseEntity.ok(stats)
    }

    /**
     * Get a single staging transaction by ID.
     *
     * @param id staging transaction ID
     * @return staging transaction or 404
     */
    @GetMapping("/{id}")
    suspend fun getById(@PathVariable id: Long): ResponseEntity<*> {
        val transaction = repository.findById(id)
            ?: return ResponseEntity.notFound().build<Any>()

        return ResponseEntity.ok(mapOf("transaction" to transaction))
    }

    /**
     * Clear all staging transactions.
     *
     * @return clear result
     */
    @DeleteMapping("/clear")
    suspend fun clearAll(): ResponseEntity<*> {
        val result = service.clearAll()
        return ResponseEntity.ok(result)
    }

    /**
     * Delete a single staging transaction.
     *
     * @param id staging transaction ID
     * @return success status or 404
     */
    @DeleteMapping("/{id}")
    suspend fun deleteById(@PathVariable id: Long): ResponseEntity<*> {
        // The existence check lets a missing id return 404 instead of a success response for a
        // delete that removed nothing.
        if (!repository.existsById(id)) {
            return ResponseEntity.notFound().build<Any>()
        }

        repository.deleteById(id)
        return ResponseEntity.ok(mapOf(
            "success" to true,
            "message" to "Transaction deleted",
            "id" to id
        ))
    }

    /**
     * Commit all categorized staging transactions.
     *
     * @return commit result
     */
    @PostMapping("/commit-all")
    suspend fun commitAll(): ResponseEntity<*> {
        // The service result is returned with 200 whatever it contains, unlike upload, which maps
        // failure to 400.
        val result = service.commitAllCategorized()
        return ResponseEntity.ok(result)
    }
}
