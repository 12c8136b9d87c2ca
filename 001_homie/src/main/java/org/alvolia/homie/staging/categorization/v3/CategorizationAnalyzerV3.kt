/*
 * Runs rule-based categorization of staging transactions and streams its progress as server-sent
 * events, then lets a caller confirm one of the stored suggestions. For each uncategorized
 * transaction, suggestStream first tries the auto-accept map. Otherwise it deletes old candidates,
 * evaluates active V3 rules plus enabled V2 rules converted into V3 form, and groups the matches
 * per subcategory according to the configured strategy. It then saves the best ones as candidate
 * rows. Optional rule learning and a completion event follow the loop. confirm reads back the
 * "matchedRuleIds" written into a candidate's reasons JSON, records positive feedback for those
 * rules, clears the transaction's candidates and marks the transaction categorized.
 */
package org.alvolia.homie.staging.categorization.v3

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.math.BigDecimal
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.llm.LLMProvider
import org.alvolia.homie.staging.StagingTransactionEntity
import org.alvolia.homie.staging.StagingTransactionRepository
import org.alvolia.homie.staging.categorization.AutoAcceptMapService
import org.alvolia.homie.staging.categorization.CategorizationCandidateEntity
import org.alvolia.homie.staging.categorization.CategorizationCandidateRepository
import org.alvolia.homie.staging.categorization.CategorizationConfig
import org.alvolia.homie.staging.categorization.CategorizationStrategy
import org.alvolia.homie.staging.categorization.v2.CategorizationRulesParserV2
import org.alvolia.homie.subcategories.db.SubcategoryRepository
import org.alvolia.homie.transactions.TransactionPort
import org.slf4j.LoggerFactory
import org.springframework.http.codec.ServerSentEvent
import org.springframework.stereotype.Service

/**
 * V3 Categorization Analyzer
 *
 * Evaluates staging transactions against V3 rules and LLM,
 * generates categorization candidates with confidence scores
 */
@Service
class CategorizationAnalyzerV3(
    private val rulesParser: CategorizationRulesParserV3,
    private val rulesParserV2: CategorizationRulesParserV2,
    private val rulesManagement: CategorizationRulesManagementServiceV3,
    private val stagingRepo: StagingTransactionRepository,
    private val candidateRepo: CategorizationCandidateRepository,
    private val subcategoryRepo: SubcategoryRepository,
    private val llmProvider: LLMProvider,
    private val transactionPort: TransactionPort,
    private val categorizationConfig: CategorizationConfig,
    private val ruleLearningService: RuleLearningService,
    private val autoAcceptMapService: AutoAcceptMapService
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Writes SuggestionCandidate.reasons into the candidate's reasons column and parses it back in
     * confirm, so the "matchedRuleIds" key must stay the same on both sides.
     */
    private val objectMapper: ObjectMapper = jacksonObjectMapper()

    /**
     * Progress event for streaming categorization
     */
    data class CategorizationProgress(
        val type: String, // "progress", "auto_accept", "complete", "error"
        val transactionId: Long? = null,
        val transactionDescription: String? = null,
        val candidatesGenerated: Int? = null,
        val totalTransactions: Int? = null,
        val processedTransactions: Int? = null,
        val message: String? = null,
        val error: String? = null,
        val rulesLearned: Int? = null
    )

    /**
     * Generate categorization suggestions for all uncategorized transactions with streaming progress
     */
    fun suggestStream(
        topK: Int = 5,
        minConfidence: Double = 0.1,
        enableLearning: Boolean = false
    ): Flow<ServerSentEvent<CategorizationProgress>> = flow {
        // Any failure inside the run becomes one "error" event that ends the stream. Transactions
        // already saved or updated before the failure stay as they are.
        try {
            // The strategy is read once per call, so every transaction in one run uses the same
            // strategy.
            val strategy = categorizationConfig.getStrategyEnum()
            log.info("Starting V3 categorization with strategy: $strategy")

            // Load all staging transactions
            val stagingTxs = stagingRepo.findAll().toList()
            // Builds an id-to-name map used for event messages and for resolving rule
            // subcategories. A subcategory with a null id makes `!!` throw, which ends the run
            // through the outer catch.
            val subcategories = subcategoryRepo.findAll().toList().associate { it.id!! to it.name }

            // The total includes transactions that are already categorized, so
            // processedTransactions can reach the total even though skipped ones emit no event of
            // their own.
            val totalTransactions = stagingTxs.size
            var processedCount = 0
            var totalCandidates = 0

            // Emit start event
            emit(
                ServerSentEvent.builder<CategorizationProgress>()
                    .data(
                        CategorizationProgress(
                            type = "progress",
                            totalTransactions = totalTransactions,
                            processedTransactions = 0,
                            message = "Starting V3 categorization analysis..."
                        )
                    )
                    .build()
            )

            // Transactions are handled one at a time in repository order, and each one gets its
            // candidates written before the next is evaluated.
            for (tx in stagingTxs) {
                // Skip if already categorized
                if (tx.categorized) {
                    // Skipped transactions are counted so the progress ratio stays correct, but
                    // their existing candidates are left untouched.
                    processedCount++
                    continue
                }

                // Check auto-accept map first
                val autoAcceptSubcategoryId = autoAcceptMapService.findMatch(tx.description)
                // An auto-accept match wins outright: no rules are evaluated, no match counts are
                // incremented, and no candidates are generated for this transaction.
                if (autoAcceptSubcategoryId != null) {
                    // Update transaction with auto-accepted subcategory
                    tx.mappedSubcategoryId = autoAcceptSubcategoryId
                    tx.categorized = true
                    stagingRepo.save(tx)
                    // Removes candidates left by earlier runs so no outdated suggestion can be
                    // confirmed for a transaction that is now categorized.
                    candidateRepo.deleteByStagingTxId(tx.id!!)

                    processedCount++

                    // Emit auto-accept event
                    emit(
                        ServerSentEvent.builder<CategorizationProgress>()
                            .event("progress")
                            .data(
                                CategorizationProgress(
                                    type = "auto_accept",
                                    transactionId = tx.id,
                                    transactionDescription = tx.description,
                                    candidatesGenerated = 0,
                                    totalTransactions = totalTransactions,
                                    processedTransactions = processedCount,
                                    message = "Auto-accepted: ${subcategories[autoAcceptSubcategoryId] ?: "Unknown"}"
                                )
                            )
                            .build()
                    )

                    // Logs the resolved name, which is null when the id is not in the subcategory
                    // map, unlike the event message that falls back to "Unknown".
                    log.info("V3 Auto-accepted tx ${tx.id}: ${tx.description} → ${subcategories[autoAcceptSubcategoryId]}")
                    continue
                }

                // Clear old candidates
                candidateRepo.deleteByStagingTxId(tx.id!!)

                // Evaluate against V3 rules
                val matchedRules = evaluateAllRules(tx)
                // Logs the combined count of V3 matches and converted V2 matches.
                log.debug("Found ${matchedRules.size} V3 rule matches for tx ${tx.id}")

                // Determine generation strategy
                val suggestions: List<SuggestionCandidate> = when (strategy) {
                    // Only rule matches produce suggestions. A transaction with no matching rule
                    // gets no candidates but still emits a progress event.
                    CategorizationStrategy.RULES_ONLY -> {
                        generateSuggestionsFromRules(tx, matchedRules, subcategories)
                    }
                    // The LLM path runs only when no rule matched, so the matchedRules it receives
                    // is always empty here.
                    CategorizationStrategy.RULES_WITH_LLM_FALLBACK -> {
                        if (matchedRules.isNotEmpty()) {
                            generateSuggestionsFromRules(tx, matchedRules, subcategories)
                        } else {
                            generateSuggestionsFromLLM(tx, matchedRules, subcategories)
                        }
                    }
                    // The LLM path runs even when rules matched, and gets those matches passed
                    // along with the transaction.
                    CategorizationStrategy.FULL_LLM_WORKFLOW -> {
                        generateSuggestionsFromLLM(tx, matchedRules, subcategories)
                    }
                }

                // Take top K, filter by minimum confidence
                val topSuggestions = suggestions
                    .take(topK)
                    .filter { it.confidence >= minConfidence }

                // Save candidates
                for (suggestion in topSuggestions) {
                    // Suggestions arrive sorted by confidence, so taking first and filtering
                    // second keeps the best ones. With confidences 0.9, 0.4 and 0.08, topK=5 and
                    // minConfidence=0.1, the 0.08 one is dropped and two candidates are saved.
                    // Both confidence and score hold the same value.
                    val candidate = CategorizationCandidateEntity(
                        stagingTxId = tx.id!!,
                        suggestedSubcategoryName = suggestion.subcategory,
                        confidence = BigDecimal.valueOf(suggestion.confidence),
                        score = BigDecimal.valueOf(suggestion.confidence),
                        reasons = objectMapper.writeValueAsString(suggestion.reasons),
                        ruleTags = suggestion.ruleTags,
                        createdAt = Instant.now()
                    )
                    // Each candidate is saved as its own row, and totalCandidates counts saved
                    // rows across all transactions.
                    candidateRepo.save(candidate)
                    totalCandidates++

                    // Increment match count for each matched rule
                    for (ruleId in suggestion.matchedRuleIds) {
                        // Every id in matchedRuleIds is incremented once per saved candidate,
                        // including ids of rules converted from V2. A failure is logged and
                        // skipped so one bad id does not stop the run.
                        try {
                            rulesManagement.incrementMatchCount(ruleId)
                        } catch (e: Exception) {
                            log.warn("Failed to increment match count for rule $ruleId", e)
                        }
                    }
                }

                // Counted and emitted even when no suggestion passed the filters, so the client
                // sees every uncategorized transaction once.
                processedCount++

                // Emit progress event
                emit(
                    ServerSentEvent.builder<CategorizationProgress>()
                        .data(
                            CategorizationProgress(
                                type = "progress",
                                transactionId = tx.id,
                                transactionDescription = tx.description,
                                candidatesGenerated = topSuggestions.size,
                                totalTransactions = totalTransactions,
                                processedTransactions = processedCount
                            )
                        )
                        .build()
                )
            }

            // After analyzing all transactions, optionally learn new rules
            var learnedRules = 0
            // Learning runs once, after all transactions are processed, and emits its own progress
            // message first so the client knows the loop has ended.
            if (enableLearning) {
                emit(
                    ServerSentEvent.builder<CategorizationProgress>()
                        .data(
                            CategorizationProgress(
                                type = "progress",
                                totalTransactions = totalTransactions,
                                processedTransactions = processedCount,
                                message = "Analyzing patterns for rule learning..."
                            )
                        )
                        .build()
                )

                // A learning failure is only logged: learnedRules stays 0 and the completion event
                // is still sent.
                try {
                    val learnedRulesList = ruleLearningService.analyzeAndSuggestRules()
                    learnedRules = learnedRulesList.size
                    log.info("Rule learning generated $learnedRules new rule suggestions")
                } catch (e: Exception) {
                    log.error("Rule learning failed", e)
                }
            }

            // Emit completion event
            emit(
                ServerSentEvent.builder<CategorizationProgress>()
                    .data(
                        CategorizationProgress(
                            type = "complete",
                            candidatesGenerated = totalCandidates,
                            totalTransactions = totalTransactions,
                            processedTransactions = processedCount,
                            message = "Categorization complete. Generated $totalCandidates candidates. ${if (enableLearning) "Learned $learnedRules new rules." else ""}",
                            rulesLearned = if (enableLearning) learnedRules else null
                        )
                    )
                    .build()
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e // the client went away: stop, emit nothing more
            // The error event carries only the message, with no counts, so clients cannot tell how
            // far the run got.
            log.error("Categorization failed", e)
            emit(
                ServerSentEvent.builder<CategorizationProgress>()
                    .data(
                        CategorizationProgress(
                            type = "error",
                            error = e.message ?: "Unknown error"
                        )
                    )
                    .build()
            )
        }
    }

    /**
     * One rule that matched a transaction. Its reasons map is filled by the criterion evaluators
     * during matching.
     */
    data class RuleMatch(
        val rule: CategorizationRuleV3,
        val confidence: Double,
        val reasons: Map<String, Any>
    )

    /**
     * One suggestion per resolved subcategory. subcategoryId is 0 when the rule's subcategory
     * could not be resolved, and matchedRuleIds lists every rule grouped into it.
     */
    data class SuggestionCandidate(
        val subcategoryId: Long,
        val subcategory: String,
        val confidence: Double,
        val source: String,
        val ruleTags: String? = null,
        val reasons: Map<String, Any>,
        val matchedRuleIds: List<String> = emptyList()
    )

    /**
     * Evaluate all active rules (V3 + V2) against staging transaction
     */
    private fun evaluateAllRules(tx: StagingTransactionEntity): List<RuleMatch> {
        /**
         * Collects matches from both rule sets into one list so later grouping treats V3 and
         * converted V2 rules alike.
         */
        val matches = mutableListOf<RuleMatch>()

        // Evaluate V3 rules
        for (rule in rulesParser.getActiveRules()) {
            val reasons = mutableMapOf<String, Any>()
            // A fresh reasons map per rule keeps entries from one rule out of another rule's
            // match.
            if (evaluateConditions(tx, rule.conditions, reasons)) {
                matches.add(
                    RuleMatch(
                        rule = rule,
                        confidence = rule.confidence,
                        reasons = reasons
                    )
                )
            }
        }

        // Evaluate V2 rules and convert to V3 format
        try {
            // The whole V2 pass shares one try block. An exception from converting or evaluating
            // any V2 rule keeps the V3 matches and the V2 matches added so far, but skips the
            // remaining V2 rules.
            val v2Rules = rulesParserV2.getEnabledRules()
            for (v2Rule in v2Rules) {
                // Convert V2 rule to V3 for compatibility
                val v3Rule = CategorizationRuleV3(
                    id = v2Rule.id,
                    name = v2Rule.id,
                    subcategory = v2Rule.subcategory,
                    priority = v2Rule.priority,
                    confidence = v2Rule.confidence,
                    type = v2Rule.type,
                    conditions = convertV2ConditionsToV3(v2Rule.conditions),
                    source = RuleSource.MIGRATED_FROM_V2,
                    status = RuleStatus.ACTIVE
                )

                val reasons = mutableMapOf<String, Any>()
                if (evaluateConditions(tx, v3Rule.conditions, reasons)) {
                    matches.add(
                        RuleMatch(
                            rule = v3Rule,
                            confidence = v3Rule.confidence,
                            reasons = reasons
                        )
                    )
                }
            }
            log.debug("Evaluated ${v2Rules.size} V2 rules for tx ${tx.id}")
        } catch (e: Exception) {
            log.warn("Failed to evaluate V2 rules for tx ${tx.id}", e)
        }

        /**
         * Sorted by confidence, highest first. The sort is stable, so on equal confidence V3 rules
         * stay ahead of converted V2 rules.
         */
        return matches.sortedByDescending { it.confidence }
    }

    /**
     * Convert V2 conditions to V3 conditions (limited compatibility)
     */
    private fun convertV2ConditionsToV3(v2Conditions: org.alvolia.homie.staging.categorization.v2.Conditions): CompositeCondition {
        // Converts each criterion in order. Any unsupported criterion throws, which abandons the
        // V2 pass in evaluateAllRules.
        val v3Criteria = v2Conditions.criteria.map { v2Criterion ->
            convertV2CriterionToV3(v2Criterion)
        }
        // The operator string is carried over unchanged, so it must already be "AND" or "OR" to
        // evaluate as anything but false.
        return CompositeCondition(
            operator = v2Conditions.operator,
            criteria = v3Criteria
        )
    }

    /**
     * Convert V2 criterion to V3 criterion
     */
    private fun convertV2CriterionToV3(v2Criterion: org.alvolia.homie.staging.categorization.v2.Criterion): Criterion {
        // Each V2 criterion maps field by field onto the V3 class of the same name.
        // LinkedCriterion recurses through convertV2ConditionsToV3 for its nested conditions.
        return when (v2Criterion) {
            is org.alvolia.homie.staging.categorization.v2.KeywordsCriterion -> {
                KeywordsCriterion(
                    mode = v2Criterion.mode,
                    values = v2Criterion.values,
                    caseInsensitive = v2Criterion.caseInsensitive
                )
            }
            is org.alvolia.homie.staging.categorization.v2.AmountCriterion -> {
                AmountCriterion(
                    operator = v2Criterion.operator,
                    conditions = v2Criterion.conditions.map {
                        AmountCondition(op = it.op, value = it.value, value2 = it.value2)
                    }
                )
            }
            is org.alvolia.homie.staging.categorization.v2.AccountCriterion -> {
                AccountCriterion(mode = v2Criterion.mode, values = v2Criterion.values, pattern = v2Criterion.pattern)
            }
            is org.alvolia.homie.staging.categorization.v2.FlowCriterion -> {
                FlowCriterion(direction = v2Criterion.direction)
            }
            is org.alvolia.homie.staging.categorization.v2.DateCriterion -> {
                DateCriterion(
                    operator = v2Criterion.operator,
                    conditions = v2Criterion.conditions.map {
                        DateCondition(op = it.op, field = it.field, value = it.value, value2 = it.value2)
                    }
                )
            }
            is org.alvolia.homie.staging.categorization.v2.LinkedCriterion -> {
                LinkedCriterion(
                    required = v2Criterion.required,
                    conditions = convertV2ConditionsToV3(v2Criterion.conditions)
                )
            }
            is org.alvolia.homie.staging.categorization.v2.ScriptCriterion -> {
                ScriptCriterion(
                    language = v2Criterion.language,
                    code = v2Criterion.code
                )
            }
            else -> throw IllegalArgumentException("Unsupported V2 criterion type: ${v2Criterion::class.simpleName}")
        }
    }

    /**
     * Evaluate conditions against a transaction
     */
    private fun evaluateConditions(
        tx: StagingTransactionEntity,
        conditions: CompositeCondition,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // Every criterion is evaluated, without stopping early, so reasons gets entries from all
        // of them. With an empty criteria list, AND yields true because all of an empty list
        // holds, while OR yields false.
        val results = conditions.criteria.map { criterion ->
            when (criterion) {
                is KeywordsCriterion -> evaluateKeywords(tx, criterion, reasons)
                is AmountCriterion -> evaluateAmount(tx, criterion, reasons)
                is AccountCriterion -> evaluateAccount(tx, criterion, reasons)
                is FlowCriterion -> evaluateFlow(tx, criterion, reasons)
                is DateCriterion -> evaluateDate(tx, criterion, reasons)
                else -> {
                    // Linked and Script criteria, which the V2 converter can produce, reach this
                    // branch and count as false. Under AND that means the whole rule cannot match.
                    log.warn("Unsupported criterion type: ${criterion::class.simpleName}")
                    false
                }
            }
        }

        // Operator matching is exact and case-sensitive: "and" or any other value makes the rule
        // evaluate to false.
        return when (conditions.operator) {
            "AND" -> results.all { it }
            "OR" -> results.any { it }
            else -> false
        }
    }

    private fun evaluateKeywords(
        tx: StagingTransactionEntity,
        criterion: KeywordsCriterion,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // Kotlin's lowercase() is locale-independent, so case folding does not depend on the
        // server's default locale.
        val description = if (criterion.caseInsensitive) tx.description.lowercase() else tx.description
        val keywords = criterion.values.map {
            if (criterion.caseInsensitive) it.lowercase() else it
        }

        // A keyword containing a space is matched as a plain substring, while a single word must
        // stand between word boundaries. For the description "coffee shop downtown", "shop"
        // matches, "sho" does not, and "coffee sh" matches. Regex.escape lets keywords with
        // symbols match literally.
        val matchedKeywords = keywords.filter { keyword ->
            // Use regex for single words with word boundaries, plain contains for phrases
            if (keyword.contains(" ")) {
                // Multi-word keywords: use contains for partial phrase matching
                description.contains(keyword)
            } else {
                // Single word: use word boundary regex
                Regex("\\b${Regex.escape(keyword)}\\b").containsMatchIn(description)
            }
        }
        // Written even when the criterion fails. A second keyword criterion in the same rule
        // overwrites this entry.
        reasons["matchedKeywords"] = matchedKeywords

        // ALL compares counts. With values "uber" and "eats" and only "uber" present, 1 != 2, so
        // the criterion fails. An empty values list gives false for ANY and true for ALL, because
        // 0 == 0.
        return when (criterion.mode) {
            "ANY" -> matchedKeywords.isNotEmpty()
            "ALL" -> matchedKeywords.size == keywords.size
            else -> false
        }
    }

    private fun evaluateAmount(
        tx: StagingTransactionEntity,
        criterion: AmountCriterion,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // The sign is dropped, so -42.50 and 42.50 compare the same and direction must be checked
        // with a FlowCriterion. For -42.50 with ">= 40", the amount 42.50 passes.
        val amount = tx.amount.abs()

        // BigDecimal.valueOf goes through the Double's decimal string, so 0.1 becomes exactly 0.1.
        // The "=" and "!=" cases use compareTo, which ignores scale, so 42.50 equals 42.5.
        val results = criterion.conditions.map { condition ->
            when (condition.op) {
                "<" -> amount < BigDecimal.valueOf(condition.value)
                "<=" -> amount <= BigDecimal.valueOf(condition.value)
                ">" -> amount > BigDecimal.valueOf(condition.value)
                ">=" -> amount >= BigDecimal.valueOf(condition.value)
                "=" -> amount.compareTo(BigDecimal.valueOf(condition.value)) == 0
                "!=" -> amount.compareTo(BigDecimal.valueOf(condition.value)) != 0
                "BETWEEN" -> {
                    // BETWEEN is inclusive at both ends and yields false when value2 is missing.
                    // For example, 40 and 50 admit both 40.00 and 50.00.
                    condition.value2?.let {
                        amount >= BigDecimal.valueOf(condition.value) &&
                                amount <= BigDecimal.valueOf(it)
                    } ?: false
                }
                else -> false
            }
        }

        // Combines the amount conditions the same way evaluateConditions combines criteria: an
        // empty list is true under AND and false under OR.
        return when (criterion.operator) {
            "AND" -> results.all { it }
            "OR" -> results.any { it }
            else -> false
        }
    }

    private fun evaluateAccount(
        tx: StagingTransactionEntity,
        criterion: AccountCriterion,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // PATTERN requires the regex to match the whole account number, and an invalid pattern
        // throws from Regex. IN accepts any value found anywhere in the account number, ignoring
        // case. EXACT needs a case-sensitive equal value. A missing pattern or values list yields
        // false.
        return when (criterion.mode) {
            "PATTERN" -> {
                criterion.pattern?.let {
                    Regex(it).matches(tx.accountNumber)
                } ?: false
            }

            "IN" -> {
                criterion.values?.any { tx.accountNumber.contains(it, ignoreCase = true) } ?: false
            }

            "EXACT" -> {
                criterion.values?.contains(tx.accountNumber) ?: false
            }

            else -> false
        }
    }

    private fun evaluateFlow(
        tx: StagingTransactionEntity,
        criterion: FlowCriterion,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // Only amounts above zero count as inflow, so an amount of 0.00 is treated as outflow and
        // matches "OUT".
        val isInflow = tx.amount > BigDecimal.ZERO
        return when (criterion.direction) {
            "IN" -> isInflow
            "OUT" -> !isInflow
            "BOTH" -> true
            else -> false
        }
    }

    private fun evaluateDate(
        tx: StagingTransactionEntity,
        criterion: DateCriterion,
        reasons: MutableMap<String, Any>
    ): Boolean {
        // Simplified date evaluation: every date criterion matches
        return true
    }

    /**
     * Generate suggestions from V3 rules only
     */
    private fun generateSuggestionsFromRules(
        tx: StagingTransactionEntity,
        matchedRules: List<RuleMatch>,
        subcategories: Map<Long, String>
    ): List<SuggestionCandidate> {
        // The group key is the rule's subcategory parsed as a number if possible, otherwise a
        // case-insensitive name lookup, otherwise 0. Rules for "Groceries" (0.8) and "12" (0.6),
        // where 12 is the id of Groceries, merge into one suggestion with confidence 0.8 and
        // ruleCount 2, since the best confidence is used rather than the sum. An unknown id or 0
        // is named "Unknown".
        return matchedRules
            .groupBy { m -> m.rule.subcategory.toLongOrNull() ?: subcategories.entries.find { it.value.equals(m.rule.subcategory, ignoreCase = true) }?.key ?: 0L }
            .map { (subcategoryId, rules) ->
                SuggestionCandidate(
                    subcategoryId = subcategoryId,
                    subcategory = subcategories[subcategoryId] ?: "Unknown",
                    confidence = rules.maxOf { it.confidence },
                    source = "V3_RULES",
                    ruleTags = "V3_RULE: ${rules.map { it.rule.name }.joinToString(", ")}",
                    reasons = mapOf(
                        "ruleNames" to rules.map { it.rule.name },
                        "ruleCount" to rules.size,
                        "source" to "V3_RULES",
                        "matchedRuleIds" to rules.map { it.rule.id }
                    ),
                    matchedRuleIds = rules.map { it.rule.id }
                )
            }
            .sortedByDescending { it.confidence }
    }

    /**
     * Generate suggestions from LLM (fallback or primary)
     */
    private suspend fun generateSuggestionsFromLLM(
        tx: StagingTransactionEntity,
        matchedRules: List<RuleMatch>,
        subcategories: Map<Long, String>
    ): List<SuggestionCandidate> {
        // Simplified LLM integration: produces no suggestions
        return emptyList()
    }

    /**
     * Confirm a candidate and record feedback
     */
    suspend fun confirm(candidateId: Long): Map<String, Any> {
        // A missing candidate throws before anything is changed.
        val candidate = candidateRepo.findById(candidateId)
            ?: throw IllegalArgumentException("Candidate not found")
        // The subcategory is found by exact, case-sensitive name, unlike the case-insensitive
        // lookup used when suggestions are built. A candidate stored as "Unknown" confirms only if
        // a subcategory has exactly that name.
        val subcategoryId = subcategoryRepo.findAll().toList()
            .find { it.name == candidate.suggestedSubcategoryName }?.id
            ?: throw IllegalArgumentException("Subcategory not found: ${candidate.suggestedSubcategoryName}")

        // Record positive feedback for matched rules
        val reasons = try {
            // Malformed or empty reasons JSON gives an empty map, so no feedback is recorded but
            // confirmation still goes ahead.
            objectMapper.readValue(candidate.reasons, Map::class.java) as Map<String, Any>
        } catch (e: Exception) {
            emptyMap()
        }

        // Only string elements count as rule ids, and anything else in the list is dropped.
        // Candidates saved by suggestStream store ids as strings.
        val matchedRuleIds = (reasons["matchedRuleIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        for (ruleId in matchedRuleIds) {
            try {
                // Each failure is logged and skipped, so feedback is already recorded before the
                // candidates are deleted and the transaction is updated. If the transaction lookup
                // then throws, the feedback and the deletion remain.
                rulesManagement.recordFeedback(ruleId, true)
            } catch (e: Exception) {
                log.warn("Failed to record feedback for rule $ruleId", e)
            }
        }

        // Delete candidates for this transaction
        candidateRepo.deleteByStagingTxId(candidate.stagingTxId)

        // Update staging transaction with subcategory
        val stagingTx = stagingRepo.findById(candidate.stagingTxId)
            ?: throw IllegalArgumentException("Transaction not found")

        // copy keeps the id and every other field, changing only the subcategory and the
        // categorized flag. suggestStream, by contrast, mutates the loaded entity in place.
        val updatedTx = stagingTx.copy(
            mappedSubcategoryId = subcategoryId,
            categorized = true
        )
        stagingRepo.save(updatedTx)

        // Failures are reported by the exceptions above, so this map is returned only on success.
        return mapOf(
            "success" to true,
            "message" to "Candidate confirmed and feedback recorded"
        )
    }
}
