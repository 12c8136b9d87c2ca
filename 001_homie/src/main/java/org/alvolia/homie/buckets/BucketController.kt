package org.alvolia.homie.buckets

import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.SyncEngine
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Exposes bucket operations over HTTP.
 *
 * Write operations are dispatched through the SyncEngine; a result whose meta
 * status is "FAILED" maps to 400, a missing result to 500. Reads go directly
 * to the [BucketPort].
 */
@RestController
@RequestMapping("/api/buckets")
class BucketController(
    private val syncEngine: SyncEngine,
    private val bucketPort: BucketPort,
) {

    /** Create a bucket. Returns 200 on success, 400 on failure. */
    @PostMapping
    suspend fun createBucket(
        @RequestBody request: CreateBucketRequest,
    ): ResponseEntity<*> {
        // The engine receives the DTO under the key "request"; update and delete use the same key.
        val invocation = ActionInvocation(
            concept = "Bucket",
            name = "create",
            input = mapOf("request" to request)
        )
        val results = syncEngine.invoke(invocation)
        // Only the first result is used, and any further results are ignored. An empty result list
        // becomes a 500 with no body.
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()

        // Only the exact string "FAILED" counts as failure. A missing or different status falls
        // through to 200 with the output.
        return if (result.meta["status"] == "FAILED") {
            // On failure the body is the meta map, not the output.
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    /** Update a bucket; the path ID overrides the one in the payload. */
    @PutMapping("/{id}")
    suspend fun updateBucket(
        @PathVariable id: Long,
        @RequestBody request: UpdateBucketRequest,
    ): ResponseEntity<*> {
        // The copy replaces any id sent in the body with the path id, so the payload cannot
        // redirect the update to another bucket.
        val invocation = ActionInvocation(
            concept = "Bucket",
            name = "update",
            input = mapOf("request" to request.copy(id = id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()

        return if (result.meta["status"] == "FAILED") {
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    /** Delete a bucket. Returns 200 on success, 400 on failure. */
    @DeleteMapping("/{id}")
    suspend fun deleteBucket(@PathVariable id: Long): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Bucket",
            name = "delete",
            input = mapOf("request" to DeleteBucketRequest(id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()

        return if (result.meta["status"] == "FAILED") {
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    /** List every bucket together with the count. */
    @GetMapping
    suspend fun listBuckets(): ResponseEntity<*> {
        // The buckets are collected into a list first, so "count" always equals the number of
        // buckets returned.
        val buckets = bucketPort.findAll().toList()
        return ResponseEntity.ok(mapOf("buckets" to buckets, "count" to buckets.size))
    }

    /** Get a single bucket by ID. */
    @GetMapping("/{id}")
    suspend fun getBucket(@PathVariable id: Long): ResponseEntity<*> {
        val bucket = bucketPort.findById(id)
        // An unknown id gives 404 with an empty body rather than a null bucket.
        return if (bucket == null) {
            ResponseEntity.notFound().build<Any>()
        } else {
            ResponseEntity.ok(mapOf("bucket" to bucket))
        }
    }
}
