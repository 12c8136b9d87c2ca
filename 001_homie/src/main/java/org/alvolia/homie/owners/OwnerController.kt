/*
 * Exposes REST endpoints under /api/owners. Create, update and delete are wrapped as
 * ActionInvocation objects with concept "Owner" and sent through SyncEngine, while list and get
 * read directly from OwnerPort. For the three write endpoints, the first result decides the
 * response: no result gives 500, a meta status of "FAILED" returns the meta map as 400, and
 * anything else returns the output as 200.
 */
package org.alvolia.homie.owners

import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.ActionResult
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

@RestController
@RequestMapping("/api/owners")
class OwnerController(
    private val syncEngine: SyncEngine,
    private val ownerPort: OwnerPort
){

    @PostMapping
    suspend fun createOwner(@RequestBody request: CreateOwnerRequest): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Owner",
            name = "create",
            input = mapOf("request" to request)
        )
        // Only the first result of invoke is inspected; any further results are ignored.
        val results = syncEngine.invoke(invocation)
        // An empty result list is treated as a server error with an empty body, not as a client
        // error.
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        // Failure is signalled through meta, not an exception: meta {status=FAILED} gives 400 with
        // that map as the body, while a missing status key counts as success.
        return if (result.meta["status"] == "FAILED") {
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    /**
     * With copy, PUT /api/owners/3 with a body id of 7 builds a request for id 3.
     */
    @PutMapping("/{id}")
    suspend fun updateOwner(
        @PathVariable id: Long,
        @RequestBody request: UpdateOwnerRequest
    ): ResponseEntity<*> {
        // The id from the path takes precedence over the one in the body
        val invocation = ActionInvocation(
            concept = "Owner",
            name = "update",
            input = mapOf("request" to request.copy(id = id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        return if (result.meta["status"] == "FAILED") {
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    @DeleteMapping("/{id}")
    suspend fun deleteOwner(@PathVariable id: Long): ResponseEntity<*> {
        // Delete takes no body; the request is built from the path id alone.
        val invocation = ActionInvocation(
            concept = "Owner",
            name = "delete",
            input = mapOf("request" to DeleteOwnerRequest(id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull() ?: return ResponseEntity.internalServerError().build<Any>()

        return if (result.meta["status"] == "FAILED") {
            ResponseEntity.badRequest().body(result.meta)
        } else {
            ResponseEntity.ok(result.output)
        }
    }

    @GetMapping
    suspend fun listOwners(): ResponseEntity<*> {
        // All owners are collected into one list, so count always equals the list size; no paging
        // is applied.
        val owners = ownerPort.findAll().toList()
        return ResponseEntity.ok(mapOf("owners" to owners, "count" to owners.size))
    }

    @GetMapping("/{id}")
    suspend fun getOwner(@PathVariable id: Long): ResponseEntity<*> {
        val owner = ownerPort.findById(id)
        // A missing owner gives 404 with an empty body; a found one is wrapped under the key
        // "owner".
        return if (owner == null) {
            ResponseEntity.notFound().build<Any>()
        } else {
            ResponseEntity.ok(mapOf("owner" to owner))
        }
    }
}
