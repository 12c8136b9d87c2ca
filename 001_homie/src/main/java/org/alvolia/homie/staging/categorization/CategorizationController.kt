/*
 * Serves staging categorization over HTTP under /api/staging/categorization and hands the real
 * work to the injected analyzer and candidate repository. Suggestions run through the streaming
 * endpoint, which returns the analyzer's progress Flow as server-sent events. Confirm, reject and
 * manual categorization pass ids to the analyzer and send back its result map as the body.
 * Candidate listing collects repository flows into lists, and the delete endpoint clears all
 * candidates.
 */
package org.alvolia.homie.staging.categorization

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * REST API for categorization using V2
 */
@RestController
@RequestMapping("/api/staging/categorization")
class CategorizationController(
    private val analyzer: CategorizationAnalyzer,
    private val candidateRepo: CategorizationCandidateRepository
) {
    /**
     * Logger named after the runtime class, used for one info line per request on most endpoints.
     */
    private val log: Logger = LoggerFactory.getLogger(javaClass)
    
    /**
     * Legacy endpoint; only points callers to /suggest-stream
     */
    @PostMapping("/suggest")
    suspend fun suggest(@RequestBody request: SuggestRequest = SuggestRequest()): ResponseEntity<Map<String, Any>> {
        log.info("Categorization suggest requested (V2): topK=${request.topK}, minConfidence=${request.minConfidence}")
        // Nothing is computed here: topK and minConfidence reach only the log line, and the reply
        // is a fixed success message.
        return ResponseEntity.ok(mapOf("success" to true, "message" to "Use /suggest-stream for real-time progress"))
    }
    
    /**
     * Stream categorization progress (V2)
     */
    @PostMapping("/suggest-stream", produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun suggestStream(@RequestBody request: SuggestRequest = SuggestRequest()): Flow<ServerSentEvent<CategorizationProgress>> {
        log.info("Categorization stream requested (V2): topK=${request.topK}, minConfidence=${request.minConfidence}")
        // The flow is returned without being collected, so the framework writes each emitted
        // progress value to the client as a separate event.
        return analyzer.suggestStream(request.topK, request.minConfidence)
    }
    
    /**
     * Get pending candidates for review
     */
    @GetMapping("/candidates/pending")
    suspend fun getPendingCandidates(): ResponseEntity<Map<String, Any>> {
        // toList gathers the whole flow into memory before replying; with no pending candidates
        // the body holds an empty list.
        val candidates = candidateRepo.findPending().toList()
        return ResponseEntity.ok(mapOf("candidates" to candidates))
    }
    
    /**
     * Get all candidates for a transaction
     */
    @GetMapping("/candidates/transaction/{stagingTxId}")
    suspend fun getCandidatesByTransaction(@PathVariable stagingTxId: Long): ResponseEntity<Map<String, Any>> {
        // The reply is 200 with the collected list even when it is empty.
        val candidates = candidateRepo.findByStagingTxId(stagingTxId).toList()
        return ResponseEntity.ok(mapOf("candidates" to candidates))
    }
    
    /**
     * Confirm a categorization candidate
     */
    @PostMapping("/confirm")
    suspend fun confirm(@RequestBody request: ConfirmRequest): ResponseEntity<Map<String, Any>> {
        log.info("Confirming categorization: candidateId=${request.candidateId}")
        val result = analyzer.confirm(request.candidateId)
        // The analyzer's map becomes the body unchanged, and the status is 200 whatever the map
        // contains.
        return ResponseEntity.ok(result)
    }
    
    /**
     * Reject a categorization candidate
     */
    @PostMapping("/reject")
    suspend fun reject(@RequestBody request: RejectRequest): ResponseEntity<Map<String, Any>> {
        log.info("Rejecting categorization: candidateId=${request.candidateId}")
        val result = analyzer.reject(request.candidateId)
        return ResponseEntity.ok(result)
    }
    
    /**
     * Clear all candidates
     */
    @DeleteMapping("/candidates")
    suspend fun clearCandidates(): ResponseEntity<Map<String, Any>> {
        log.info("Clearing all categorization candidates")
        // The call suspends until the deletion returns, so the success message is sent only after
        // it completes.
        candidateRepo.deleteAllCandidates()
        return ResponseEntity.ok(mapOf("success" to true, "message" to "All candidates cleared"))
    }
    
    /**
     * Manually categorize a transaction (user-provided subcategory)
     */
    @PostMapping("/manual")
    suspend fun manualCategorization(@RequestBody request: ManualCategorizationRequest): ResponseEntity<Map<String, Any>> {
        log.info("Manual categorization: stagingTxId=${request.stagingTxId}, subcategoryId=${request.subcategoryId}")
        val result = analyzer.manualCategorization(request.stagingTxId, request.subcategoryId)
        // As with confirm and reject, the analyzer's map is passed through with status 200.
        return ResponseEntity.ok(result)
    }
    
    /**
     * The defaults 3 and 0.5 are the values the no-argument SuggestRequest() carries in both
     * suggest endpoints.
     */
    data class SuggestRequest(
        val topK: Int = 3,
        val minConfidence: Double = 0.5
    )
    
    /**
     * candidateId is a non-nullable Long, so a request must supply it.
     */
    data class ConfirmRequest(
        val candidateId: Long
    )
    
    data class RejectRequest(
        val candidateId: Long
    )
    
    /**
     * Both ids are non-nullable and have no defaults.
     */
    data class ManualCategorizationRequest(
        val stagingTxId: Long,
        val subcategoryId: Long
    )
}
