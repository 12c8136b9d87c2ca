/*
 * Exposes the version-three categorization rules over HTTP as a thin layer that hands every
 * request to one of four injected collaborators and shapes the result into a response. Reads and
 * filters go to the rules parser. Single-rule and bulk changes go to the management service, whose
 * returned configuration (or null for an unknown id) decides between 200 and 404. Rule learning
 * and performance analysis go to the learning service, and streamed suggestions and candidate
 * confirmation go to the analyzer. Most write endpoints catch any exception and turn it into a 400
 * with a success flag and an error message.
 */
package org.alvolia.homie.staging.categorization.v3

import kotlinx.coroutines.flow.Flow

import org.slf4j.LoggerFactory
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * REST API Controller for V3 Categorization.
 *
 * Features:
 * - Rule management (CRUD, approve, reject)
 * - Categorization with streaming progress
 * - Rule learning and generation
 * - Rule performance analytics
 */
@RestController
@RequestMapping("/api/categorization/v3")
@CrossOrigin(origins = ["http://localhost:3000"])
class CategorizationControllerV3(
    private val rulesParser: CategorizationRulesParserV3,
    private val rulesManagement: CategorizationRulesManagementServiceV3,
    private val ruleLearningService: RuleLearningService,
    private val categorizationAnalyzer: CategorizationAnalyzerV3
) {

    /**
     * Logger named after the runtime class; it is used only for the error lines in the catch
     * blocks and the info line at the start of the suggestion stream.
     */
    private val log = LoggerFactory.getLogger(javaClass)

    // ==================== Rule Management Endpoints ====================

    /**
     * Get all rules with optional filtering by status or source
     * GET /api/categorization/v3/rules
     */
    @GetMapping("/rules")
    suspend fun getAllRules(
        @RequestParam(required = false) status: String?,
        @RequestParam(required = false) source: String?
    ): ResponseEntity<List<CategorizationRuleV3>> {
        // Status is checked before source, so when both parameters are sent the source filter is
        // ignored. The raw value is upper-cased before the enum lookup, so status=suggested would
        // be looked up as a constant named SUGGESTED. An unknown name makes valueOf throw
        // IllegalArgumentException, and unlike the write endpoints nothing here catches it.
        val rules = when {
            status != null -> rulesParser.getRulesByStatus(RuleStatus.valueOf(status.uppercase()))
            source != null -> rulesParser.getRulesBySource(RuleSource.valueOf(source.uppercase()))
            else -> rulesParser.loadRules().rules
        }
        // Responds 200 even when the filtered list is empty; no filter combination produces a 404.
        return ResponseEntity.ok(rules)
    }

    /**
     * Get active rules only
     * GET /api/categorization/v3/rules/active
     */
    @GetMapping("/rules/active")
    suspend fun getActiveRules(): ResponseEntity<List<CategorizationRuleV3>> {
        // Spring matches literal path segments ahead of the {id} variable, so this route, like
        // suggested, llm-generated, low-precision and conflicts, is reached instead of getRule for
        // those exact segments.
        val rules = rulesParser.getActiveRules()
        return ResponseEntity.ok(rules)
    }

    /**
     * Get suggested rules
     * GET /api/categorization/v3/rules/suggested
     */
    @GetMapping("/rules/suggested")
    suspend fun getSuggestedRules(): ResponseEntity<List<CategorizationRuleV3>> {
        val rules = rulesParser.getSuggestedRules()
        return ResponseEntity.ok(rules)
    }

    /**
     * Get LLM-generated rules
     * GET /api/categorization/v3/rules/llm-generated
     */
    @GetMapping("/rules/llm-generated")
    suspend fun getLLMGeneratedRules(): ResponseEntity<List<CategorizationRuleV3>> {
        val rules = rulesParser.getLLMGeneratedRules()
        return ResponseEntity.ok(rules)
    }

    /**
     * Get specific rule by ID
     * GET /api/categorization/v3/rules/{id}
     */
    @GetMapping("/rules/{id}")
    suspend fun getRule(@PathVariable id: String): ResponseEntity<CategorizationRuleV3> {
        // The lookup goes through the management service rather than the parser used by the list
        // endpoints.
        val rule = rulesManagement.getRule(id)
        return if (rule != null) {
            ResponseEntity.ok(rule)
        } else {
            // A null lookup yields a bodiless 404, so clients must not expect a JSON body on this
            // path.
            ResponseEntity.notFound().build()
        }
    }

    /**
     * Add new rule
     * POST /api/categorization/v3/rules
     */
    @PostMapping("/rules")
    suspend fun addRule(@RequestBody rule: CategorizationRuleV3): ResponseEntity<Map<String, Any>> {
        // This try shape repeats across the write endpoints: any exception becomes a 400 whose
        // body has success set to false and the exception message, or a fixed fallback text when
        // the message is null.
        return try {
            val config = rulesManagement.addRule(rule)
            // The ruleId echoed back comes from the request body, not from the returned
            // configuration, while totalRules counts the rules in that returned configuration.
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Rule added successfully",
                "ruleId" to rule.id,
                "totalRules" to config.rules.size
            ))
        } catch (e: Exception) {
            log.error("Failed to add rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to add rule")
            ))
        }
    }

    /**
     * Update existing rule
     * PUT /api/categorization/v3/rules/{id}
     */
    @PutMapping("/rules/{id}")
    suspend fun updateRule(
        @PathVariable id: String,
        @RequestBody rule: CategorizationRuleV3
    ): ResponseEntity<Map<String, Any>> {
        return try {
            val config = rulesManagement.updateRule(id, rule)
            // A null configuration from the service is read as "no rule with this id" and mapped
            // to 404. A thrown exception is still a 400, so the two failure modes stay distinct.
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule updated successfully",
                    "ruleId" to id
                ))
            } else {
                // Although the declared type is a map response, this branch builds an empty 404
                // with no success or error fields.
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to update rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to update rule")
            ))
        }
    }

    /**
     * Delete rule
     * DELETE /api/categorization/v3/rules/{id}
     */
    @DeleteMapping("/rules/{id}")
    suspend fun deleteRule(@PathVariable id: String): ResponseEntity<Map<String, Any>> {
        return try {
            val config = rulesManagement.deleteRule(id)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule deleted successfully",
                    "totalRules" to config.rules.size
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to delete rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to delete rule")
            ))
        }
    }

    // ==================== V3-Specific Endpoints ====================

    /**
     * Approve suggested rule
     * POST /api/categorization/v3/rules/{id}/approve
     */
    @PostMapping("/rules/{id}/approve")
    suspend fun approveRule(
        @PathVariable id: String,
        @RequestBody(required = false) request: ApproveRequest?
    ): ResponseEntity<Map<String, Any>> {
        return try {
            // The body is optional, so approvedBy is null both when no body is sent and when the
            // field is missing. The service receives that null unchanged.
            val approvedBy = request?.approvedBy
            val config = rulesManagement.approveRule(id, approvedBy)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule approved successfully",
                    "ruleId" to id
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to approve rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to approve rule")
            ))
        }
    }

    /**
     * Reject suggested rule
     * POST /api/categorization/v3/rules/{id}/reject
     */
    @PostMapping("/rules/{id}/reject")
    suspend fun rejectRule(@PathVariable id: String): ResponseEntity<Map<String, Any>> {
        return try {
            // Unlike approve, the success response reports the remaining rule count from the
            // returned configuration instead of echoing the id.
            val config = rulesManagement.rejectRule(id)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule rejected and deleted",
                    "totalRules" to config.rules.size
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to reject rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to reject rule")
            ))
        }
    }

    /**
     * Activate rule
     * POST /api/categorization/v3/rules/{id}/activate
     */
    @PostMapping("/rules/{id}/activate")
    suspend fun activateRule(@PathVariable id: String): ResponseEntity<Map<String, Any>> {
        return try {
            // Activate, disable and archive share the same contract: a non-null configuration
            // gives 200 with the id echoed, null gives 404, and an exception gives 400.
            val config = rulesManagement.activateRule(id)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule activated successfully",
                    "ruleId" to id
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to activate rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to activate rule")
            ))
        }
    }

    /**
     * Disable rule
     * POST /api/categorization/v3/rules/{id}/disable
     */
    @PostMapping("/rules/{id}/disable")
    suspend fun disableRule(@PathVariable id: String): ResponseEntity<Map<String, Any>> {
        return try {
            val config = rulesManagement.disableRule(id)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule disabled successfully",
                    "ruleId" to id
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to disable rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to disable rule")
            ))
        }
    }

    /**
     * Archive rule
     * POST /api/categorization/v3/rules/{id}/archive
     */
    @PostMapping("/rules/{id}/archive")
    suspend fun archiveRule(@PathVariable id: String): ResponseEntity<Map<String, Any>> {
        return try {
            val config = rulesManagement.archiveRule(id)
            if (config != null) {
                ResponseEntity.ok(mapOf(
                    "success" to true,
                    "message" to "Rule archived successfully",
                    "ruleId" to id
                ))
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to archive rule", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to archive rule")
            ))
        }
    }

    /**
     * Bulk approve and activate rules
     * POST /api/categorization/v3/rules/bulk/approve-activate
     */
    @PostMapping("/rules/bulk/approve-activate")
    suspend fun bulkApproveActivate(@RequestBody request: BulkApproveRequest): ResponseEntity<Map<String, Any>> {
        return try {
            // There is no null check here, so the bulk service's returned configuration is used
            // directly. Unknown ids cannot produce a 404 from this endpoint.
            val config = rulesManagement.bulkApproveAndActivate(request.ruleIds, request.approvedBy)
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "${request.ruleIds.size} rules approved and activated",
                "totalRules" to config.rules.size
            ))
        } catch (e: Exception) {
            log.error("Failed to bulk approve rules", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to bulk approve rules")
            ))
        }
    }

    /**
     * Bulk reject rules
     * POST /api/categorization/v3/rules/bulk/reject
     */
    @PostMapping("/rules/bulk/reject")
    suspend fun bulkReject(@RequestBody request: BulkRejectRequest): ResponseEntity<Map<String, Any>> {
        return try {
            // Like the bulk approve, the message counts submitted ids, duplicates included, and
            // totalRules reflects the configuration the service returns.
            val config = rulesManagement.bulkReject(request.ruleIds)
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "${request.ruleIds.size} rules rejected",
                "totalRules" to config.rules.size
            ))
        } catch (e: Exception) {
            log.error("Failed to bulk reject rules", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to bulk reject rules")
            ))
        }
    }

    // ==================== Rule Learning Endpoints ====================

    /**
     * Learn new rule suggestions
     * POST /api/categorization/v3/learn
     */
    @PostMapping("/learn")
    suspend fun learnRules(@RequestBody(required = false) request: LearnRulesRequest?): ResponseEntity<Map<String, Any>> {
        return try {
            // A missing body and an empty JSON object behave the same: subcategoryId stays null
            // and minTransactions falls back to 5.
            val subcategoryId = request?.subcategoryId
            // The elvis only replaces null. An explicit 0 or a negative value is passed through to
            // the learning service as sent.
            val minTransactions = request?.minTransactions ?: 5

            val rules = ruleLearningService.analyzeAndSuggestRules(subcategoryId, minTransactions)

            // Each suggested rule is flattened to six fields for the response, so other rule
            // properties never reach the client. rulesGenerated and the count in the message both
            // equal the list size.
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Generated ${rules.size} rule suggestions",
                "rulesGenerated" to rules.size,
                "rules" to rules.map { rule ->
                    mapOf(
                        "id" to rule.id,
                        "name" to rule.name,
                        "subcategory" to rule.subcategory,
                        "confidence" to rule.confidence,
                        "status" to rule.status,
                        "trainingSize" to rule.metadata.trainingSize
                    )
                }
            ))
        } catch (e: Exception) {
            log.error("Failed to learn rules", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to learn rules")
            ))
        }
    }

    /**
     * Analyze rule performance
     * GET /api/categorization/v3/rules/{id}/performance
     */
    @GetMapping("/rules/{id}/performance")
    suspend fun getRulePerformance(@PathVariable id: String): ResponseEntity<Any> {
        return try {
            // The return type is ResponseEntity<Any> so that the same method can return the
            // analysis object on success or the error map on failure.
            val analysis = ruleLearningService.analyzeRulePerformance(id)
            if (analysis != null) {
                ResponseEntity.ok(analysis)
            } else {
                ResponseEntity.notFound().build()
            }
        } catch (e: Exception) {
            log.error("Failed to analyze rule performance", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to analyze rule performance")
            ))
        }
    }

    /**
     * Find low-precision rules
     * GET /api/categorization/v3/rules/low-precision?threshold=0.7
     */
    @GetMapping("/rules/low-precision")
    suspend fun getLowPrecisionRules(@RequestParam(defaultValue = "0.7") threshold: Double): ResponseEntity<List<CategorizationRuleV3>> {
        // The threshold defaults to 0.7 and is passed through unchanged. The parser decides
        // whether a rule exactly at the threshold counts as low precision.
        val rules = rulesParser.getRulesWithLowPrecision(threshold)
        return ResponseEntity.ok(rules)
    }

    /**
     * Find rules with conflicts
     * GET /api/categorization/v3/rules/conflicts
     */
    @GetMapping("/rules/conflicts")
    suspend fun getRulesWithConflicts(): ResponseEntity<List<CategorizationRuleV3>> {
        // No try block here, so any exception from the parser propagates to the framework instead
        // of becoming the 400 map.
        val rules = rulesParser.getRulesWithConflicts()
        return ResponseEntity.ok(rules)
    }

    // ==================== Categorization Endpoints ====================

    /**
     * Analyze transactions with streaming progress.
     * GET /api/categorization/v3/suggest?topK=5&minConfidence=0.1
     */
    @GetMapping("/suggest", produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun suggestCategorizationsStream(
        @RequestParam(defaultValue = "5") topK: Int,
        @RequestParam(defaultValue = "0.1") minConfidence: Double,
        @RequestParam(defaultValue = "false") enableLearning: Boolean
    ): Flow<ServerSentEvent<CategorizationAnalyzerV3.CategorizationProgress>> {
        // This handler is not suspend. It returns the Flow without collecting it, so this log line
        // runs once when the request arrives and before any event is emitted.
        log.info("Starting V3 categorization stream (topK=$topK, minConfidence=$minConfidence, learning=$enableLearning)")
        
        // The analyzer already wraps each progress item in a ServerSentEvent. Errors raised while
        // the stream is being collected happen outside this method and are not caught by it.
        return categorizationAnalyzer.suggestStream(topK, minConfidence, enableLearning)
    }

    /**
     * Confirm a candidate assignment
     * POST /api/categorization/v3/candidates/{id}/confirm
     */
    @PostMapping("/candidates/{id}/confirm")
    suspend fun confirmCandidate(@PathVariable id: Long): ResponseEntity<Map<String, Any>> {
        return try {
            // Candidate ids are Long path variables, unlike the String rule ids. The map returned
            // by the analyzer becomes the 200 body as is.
            val result = categorizationAnalyzer.confirm(id)
            ResponseEntity.ok(result)
        } catch (e: Exception) {
            log.error("Failed to confirm candidate", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to confirm candidate")
            ))
        }
    }

    // ==================== Management Endpoints ====================

    /**
     * Reload rules
     * POST /api/categorization/v3/rules/reload
     */
    @PostMapping("/rules/reload")
    suspend fun reloadRules(): ResponseEntity<Map<String, Any>> {
        return try {
            // The reload must run before loadRules so that totalRules is read after the reload
            // call rather than before it.
            rulesParser.reloadRules()
            val config = rulesParser.loadRules()
            ResponseEntity.ok(mapOf(
                "success" to true,
                "message" to "Rules reloaded successfully",
                "totalRules" to config.rules.size
            ))
        } catch (e: Exception) {
            log.error("Failed to reload rules", e)
            ResponseEntity.badRequest().body(mapOf(
                "success" to false,
                "error" to (e.message ?: "Failed to reload rules")
            ))
        }
    }

    // ==================== Request DTOs ====================

    data class ApproveRequest(
        val approvedBy: String?
    )

    /**
     * ruleIds has no default and is non-nullable, so a body without it cannot be bound into this
     * type. approvedBy may be omitted and then reaches the service as null.
     */
    data class BulkApproveRequest(
        val ruleIds: List<String>,
        val approvedBy: String? = null
    )

    /**
     * Only the id list is accepted. Rejection takes no approver or reason, matching the
     * single-rule reject endpoint.
     */
    data class BulkRejectRequest(
        val ruleIds: List<String>
    )

    /**
     * Both fields default to null so that a partial or empty JSON object binds. The controller
     * then supplies the minTransactions default of 5.
     */
    data class LearnRulesRequest(
        val subcategoryId: Long? = null,
        val minTransactions: Int? = null
    )
}
