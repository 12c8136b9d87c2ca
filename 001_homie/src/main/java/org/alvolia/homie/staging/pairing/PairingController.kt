/*
 * Exposes the staging pairing workflow over HTTP under /api/staging/pairing. Suggest, confirm,
 * reject and clear are passed to PairingAnalyser, while the candidate listings read
 * PairingCandidateRepository directly. Each listing collects the repository's Flow into a list
 * before replying, so the JSON count matches the returned candidates. Confirm and reject turn an
 * IllegalArgumentException into a 400 response. Any other exception thrown by the analyser is not
 * caught here.
 */
package org.alvolia.homie.staging.pairing

import kotlinx.coroutines.flow.toList
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/staging/pairing")
class PairingController(
    private val pairingAnalyser: PairingAnalyser,
    private val candidateRepo: PairingCandidateRepository
) {
    
    /**
     * Suggest pairing candidates.
     * 
     * Example request:
     * ```
     * POST /api/staging/pairing/suggest
     * { "dateWindowDays": 7, "amountToleranceCents": 500, "minScore": 0.7 }
     * ```
     */
    @PostMapping("/suggest")
    suspend fun suggest(
        @RequestBody(required = false) request: PairingSuggestRequest?
    ): ResponseEntity<*> {
        // Because the body is optional, an empty or missing body arrives as null, and the request
        // then falls back to the constructor defaults of PairingSuggestRequest.
        val req = request ?: PairingSuggestRequest()
        val result = pairingAnalyser.suggest(
            dateWindowDays = req.dateWindowDays,
            amountToleranceCents = req.amountToleranceCents,
            minScore = req.minScore,
            topK = req.topK
        )
        // The analyser's result is returned unchanged, so the response shape is whatever
        // PairingAnalyser.suggest produces.
        return ResponseEntity.ok(result)
    }
    
    /**
     * Get all pairing candidates.
     */
    @GetMapping("/candidates")
    suspend fun getAllCandidates(): ResponseEntity<*> {
        // toList collects the entire Flow into memory, which is what lets "count" be computed from
        // the list size.
        val candidates = candidateRepo.findAll().toList()
        return ResponseEntity.ok(mapOf(
            "candidates" to candidates,
            "count" to candidates.size
        ))
    }
    
    /**
     * Get pending candidates.
     */
    @GetMapping("/candidates/pending")
    suspend fun getPendingCandidates(): ResponseEntity<*> {
        val candidates = candidateRepo.findPending().toList()
        return ResponseEntity.ok(mapOf(
            "candidates" to candidates,
            "count" to candidates.size
        ))
    }
    
    /**
     * Get candidates for a specific left transaction.
     */
    @GetMapping("/candidates/left/{leftId}")
    suspend fun getCandidatesForLeft(@PathVariable leftId: Long): ResponseEntity<*> {
        // The order of the candidates comes from the repository query, and leftId is echoed back
        // so the client can match the reply to its request.
        val candidates = candidateRepo.findByLeftIdOrdered(leftId).toList()
        return ResponseEntity.ok(mapOf(
            "candidates" to candidates,
            "count" to candidates.size,
            "leftId" to leftId
        ))
    }
    
    /**
     * Confirm a pairing.
     * 
     * Example request:
     * ```
     * POST /api/staging/pairing/confirm
     * { "leftId": 10, "rightId": 20 }
     * ```
     */
    @PostMapping("/confirm")
    suspend fun confirm(
        @RequestBody request: PairingConfirmRequest
    ): ResponseEntity<*> {
        // Only IllegalArgumentException is mapped to 400 with success=false. Its message may be
        // null, in which case "error" is null in the JSON.
        return try {
            val result = pairingAnalyser.confirm(request.leftId, request.rightId)
            ResponseEntity.ok(result)
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to e.message
            ))
        }
    }
    
    /**
     * Reject a pairing.
     */
    @PostMapping("/reject")
    suspend fun reject(
        @RequestBody request: PairingConfirmRequest
    ): ResponseEntity<*> {
        return try {
            // Reject takes the same leftId and rightId body shape as confirm.
            val result = pairingAnalyser.reject(request.leftId, request.rightId)
            ResponseEntity.ok(result)
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to e.message
            ))
        }
    }
    
    /**
     * Clear all pairing candidates.
     */
    @DeleteMapping("/clear")
    suspend fun clearAll(): ResponseEntity<*> {
        // Clearing goes through the analyser rather than the repository, and it takes no request
        // body.
        val result = pairingAnalyser.clearAll()
        return ResponseEntity.ok(result)
    }
}
