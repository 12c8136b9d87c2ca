/*
 * Serves the subcategory REST API. Create, update and delete are sent to the sync engine as
 * "Subcategory" actions, with the payload under the "request" key. Each write handler reads only
 * the first result. With no result it answers 500, a meta status of "FAILED" gives 400 with the
 * meta map as body, and anything else gives 200 with the output. List and get read straight from
 * the port and skip the engine.
 */
package org.alvolia.homie.subcategories

import kotlinx.coroutines.flow.toList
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
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/subcategories")
class SubcategoryController(
    private val syncEngine: SyncEngine,
    private val subcategoryPort: SubcategoryPort,
) {
    @PostMapping
    suspend fun createSubcategory(@RequestBody request: CreateSubcategoryRequest): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Subcategory",
            name = "create",
            input = mapOf("request" to request),
        )
        // If the invocation yields no result at all, the request answers 500 with an empty body.
        val result = syncEngine.invoke(invocation).firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        // Failure arrives as a "status" string in the meta map rather than as an exception, and
        // the whole meta map is returned to the caller.
        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }
        return ResponseEntity.ok(result.output)
    }

    @PutMapping("/{id}")
    suspend fun updateSubcategory(
        @PathVariable id: Long,
        @RequestBody request: UpdateSubcategoryRequest,
    ): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Subcategory",
            name = "update",
            input = mapOf("request" to request.copy(id = id)),
        )
        val result = syncEngine.invoke(invocation).firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }
        return ResponseEntity.ok(result.output)
    }

    @DeleteMapping("/{id}")
    suspend fun deleteSubcategory(@PathVariable id: Long): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Subcategory",
            name = "delete",
            input = mapOf("request" to DeleteSubcategoryRequest(id)),
        )
        val result = syncEngine.invoke(invocation).firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        if (result.meta["status"] == "FAILED") {
            return ResponseEntity.badRequest().body(result.meta)
        }
        return ResponseEntity.ok(result.output)
    }

    @GetMapping
    suspend fun listSubcategories(@RequestParam categoryId: Long?): ResponseEntity<*> {
        // Kotlin nullability makes categoryId optional, so when it is omitted every subcategory is
        // fetched.
        val subcategories = if (categoryId != null) {
            subcategoryPort.findByCategoryId(categoryId).toList()
        } else {
            subcategoryPort.findAll().toList()
        }
        // Results are sorted by name in memory, and count is the full list size, so five fetched
        // rows give count 5.
        return ResponseEntity.ok(mapOf("subcategories" to subcategories.sortedBy { it.name }, "count" to subcategories.size))
    }

    @GetMapping("/{id}")
    suspend fun getSubcategory(@PathVariable id: Long): ResponseEntity<*> {
        val subcategory = subcategoryPort.findById(id)
        // An unknown id answers 404 with an empty body.
        return if (subcategory != null) {
            ResponseEntity.ok(mapOf("subcategory" to subcategory))
        } else {
            ResponseEntity.notFound().build<Any>()
        }
    }
}
