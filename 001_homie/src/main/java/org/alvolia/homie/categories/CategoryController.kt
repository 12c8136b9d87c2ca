/*
 * Turns HTTP requests on /api/categories into category operations. Create, update and delete are
 * wrapped as ActionInvocation objects and passed to the SyncEngine, whose first result decides the
 * response, while both reads go straight to CategoryPort. For every write, a missing result gives
 * 500, a meta status of "FAILED" gives 400 with the meta map as body, and anything else gives 200
 * with the output.
 */
package org.alvolia.homie.categories

import kotlin.collections.toList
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
@RequestMapping("/api/categories")
class CategoryController(
    private val syncEngine: SyncEngine,
    private val categoryPort: CategoryPort
) {

    @PostMapping
    suspend fun createCategory(@RequestBody request: CreateCategoryRequest): ResponseEntity<*> {
        // The concept "Category" and the action name "create" are what the engine receives, and
        // the request travels under the key "request".
        val invocation = ActionInvocation(
            concept = "Category",
            name = "create",
            input = mapOf("request" to request)
        )
        val results = syncEngine.invoke(invocation)
        // Only the first result is used: an empty result list yields 500 with no body, and any
        // further results are ignored.
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        // Only the exact string "FAILED" counts as failure; a missing status or any other value
        // gives 200.
        return if (result.meta["status"] == "FAILED") ResponseEntity.badRequest().body(result.meta)
        else ResponseEntity.ok(result.output)
    }

    @PutMapping("/{id}")
    suspend fun updateCategory(
        @PathVariable id: Long,
        @RequestBody request: UpdateCategoryRequest
    ): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Category",
            name = "update",
            input = mapOf("request" to request.copy(id = id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        return if (result.meta["status"] == "FAILED") ResponseEntity.badRequest().body(result.meta)
        else ResponseEntity.ok(result.output)
    }

    @DeleteMapping("/{id}")
    suspend fun deleteCategory(@PathVariable id: Long): ResponseEntity<*> {
        val invocation = ActionInvocation(
            concept = "Category",
            name = "delete",
            input = mapOf("request" to DeleteCategoryRequest(id))
        )
        val results = syncEngine.invoke(invocation)
        val result = results.firstOrNull()
            ?: return ResponseEntity.internalServerError().build<Any>()
        return if (result.meta["status"] == "FAILED") ResponseEntity.badRequest().body(result.meta)
        else ResponseEntity.ok(result.output)
    }

    @GetMapping
    suspend fun listCategories(@RequestParam bucketId: Long?): ResponseEntity<*> {
        // A null bucketId, meaning the parameter was absent, lists all categories; the Flow is
        // collected into a list before responding.
        val categories = if (bucketId != null)
            categoryPort.findByBucketId(bucketId).toList()
        else
            categoryPort.findAll().toList()
        // count is the size of the collected list, so three categories give count 3.
        return ResponseEntity.ok(mapOf("categories" to categories, "count" to categories.size))
    }

    @GetMapping("/{id}")
    suspend fun getCategory(@PathVariable id: Long): ResponseEntity<*> {
        // A missing category gives 404 with no body.
        val category = categoryPort.findById(id)
            ?: return ResponseEntity.notFound().build<Any>()
        return ResponseEntity.ok(mapOf("category" to category))
    }
}
