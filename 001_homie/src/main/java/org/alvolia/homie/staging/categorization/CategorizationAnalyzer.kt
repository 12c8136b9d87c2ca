/*
 * Builds ranked subcategory suggestions for staging transactions and records the user's decision
 * on them. For each staging transaction, suggest and suggestStream clear old candidates and load
 * the paired transfer if there is one. They collect rule matches and ask the LLM for a SIMILAR TO
 * pattern, which is used to search past transactions. They then ask the LLM to rank subcategories
 * with all of that as context, and save the top candidates. suggest returns totals when it
 * finishes, while suggestStream emits one server-sent event per transaction and then a completion
 * event. confirm, reject and manualCategorization change candidate decisions; confirm and
 * manualCategorization also map the staging transaction to a subcategory and reject its remaining
 * undecided candidates.
 */
package org.alvolia.homie.staging.categorization

import com.fasterxml.jackson.databind.ObjectMapper
import java.math.BigDecimal
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.accounts.Account
import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.llm.LLMOperationType
import org.alvolia.homie.llm.LLMProvider
import org.alvolia.homie.staging.StagingTransactionEntity
import org.alvolia.homie.staging.StagingTransactionRepository
import org.alvolia.homie.subcategories.db.SubcategoryRepository
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.http.codec.ServerSentEvent
import org.springframework.stereotype.Service

/**
 * Spring service that owns the categorization workflow end to end; the LLM, the rules and
 * similarity search feed suggestion generation, and the repositories persist the resulting
 * candidates and decisions.
 */
@Service
class CategorizationAnalyzer(
    private val llmProvider: LLMProvider,
    private val rulesService: CategorizationRulesService,
    private val candidateRepo: CategorizationCandidateRepository,
    private val stagingRepo: StagingTransactionRepository,
    private val subcategoryRepo: SubcategoryRepository,
    private val accountPort: ReadPort<Account, Long>,
    private val transactionPort: TransactionPort,
    private val objectMapper: ObjectMapper
) {

    /**
     * Uses the runtime class, so the log category is this analyzer's class name.
     */
    private val log = LoggerFactory.getLogger(this::class.java)
    /**
     * Reassigned on every run by loadRules, so edits to the JSON resource are picked up the next
     * time suggest or suggestStream starts.
     */
    private lateinit var rulesConfig: CategorizationRulesConfig

    private fun loadRules() {
        // Load rules from JSON file
        val resource = ClassPathResource("data/categorization-rules.json")
        // Reads the whole file through Jackson; a missing or malformed file throws here, which
        // escapes suggest entirely but becomes a single error event in suggestStream's outer
        // catch.
        rulesConfig = objectMapper.readValue(resource.inputStream, CategorizationRulesConfig::class.java)
        // Reading rulesConfig in this log line is what requires the assignment above to succeed
        // first.
        log.info("Loaded categorization rules: ${rulesConfig.listRules.size} LIST, ${rulesConfig.regexRules.size} REGEX, ${rulesConfig.accountRules.size} ACCOUNT")
    }

    /**
     * Generate ranked subcategory candidates for staging transactions
     */
    suspend fun suggest(topK: Int = 5, minConfidence: Double = 0.1): Map<String, Any> {
        // topK caps how many suggestions are considered per transaction and minConfidence drops
        // weaker ones; with the defaults at most five candidates are saved per transaction.
        log.info("Starting categorization analysis with topK=$topK, minConfidence=$minConfidence")

        // Every staging row returned by findAll is reprocessed; no filter on the categorized flag
        // is applied here, so running again regenerates candidates for rows already mapped.
        val stagingTxs = stagingRepo.findAll().toList()
        // Keyed by account number; if two accounts share a number, the later one wins. llmAnalyze
        // requires each transaction's account to be present in this map.
        val accounts = accountPort.findAll().associateBy { it.accountNumber }
        // Loaded after the data reads, so a rules file failure aborts the whole run before any
        // candidate is deleted.
        loadRules()
        log.info("Staging Txs: ${stagingTxs.size}")
        var candidatesGenerated = 0

        for (tx in stagingTxs) {
            // Per-transaction try: one failure is logged and the loop moves on. Any delete that
            // already ran stays done, so a failed transaction ends with no candidates.
            try {
                // 1. Delete existing candidates
                candidateRepo.deleteByStagingTxId(tx.id!!)

                // first() throws when the paired lookup yields nothing, so a dangling link fails
                // this transaction after its candidates were deleted.
                val linkedTx = tx.linkedStagingTxId?.let {
                    stagingRepo.findPairedTransaction(tx.id!!, it).first()
                }

                // 2. Find matching rules
                val ruleMatches = rulesService.findMatches(tx, linkedTx)
                log.debug("Found ${ruleMatches.size} rule matches for tx ${tx.id}")

                // 3. Find top 10 similar transactions
                // First generate query
                val query = generateSimilarityQuery(tx)
                log.debug("Generated similarity query for tx ${tx.id}: $query")

                // Then search for similar transactions
                val similars = transactionPort.searchSimilar(query).toList().take(10)
                log.debug("Found ${similars.size} similar transactions for tx ${tx.id}")

                // 4. Get available subcategories
                val subs = subcategoryRepo.findAll().toList().associate { it.id!! to it.name }

                // 5. Send to LLM with rule matches as HINTS (return top 3-5 suggestions)
                val suggestions = llmAnalyze(tx, linkedTx, similars, ruleMatches, subs, accounts)

                // 6. Store top-K candidates that meet confidence threshold
                suggestions.take(topK)
                    .filter { it.confidence >= minConfidence }
                    .forEachIndexed { index, result ->
                        val confidenceDecimal = BigDecimal.valueOf(result.confidence)
                        // The index counts only suggestions that passed the filter. For example,
                        // with confidences [0.05, 0.8] and minConfidence 0.1, the 0.8 entry gets
                        // index 0 and is preselected. score and confidence hold the same value.
                        candidateRepo.save(
                            CategorizationCandidateEntity(
                                stagingTxId = tx.id!!,
                                suggestedSubcategoryName = result.subcategory,
                                score = confidenceDecimal,
                                confidence = confidenceDecimal,
                                reasons = objectMapper.writeValueAsString(
                                    mapOf(
                                        "reasoning" to result.reasoning,
                                        "source" to "LLM",       // TODO: is Hardcoded
                                        "ruleHintsUsed" to ruleMatches.size,
                                        "similarTransactions" to similars.size,
                                        "reasonList" to result.reasonList
                                    )
                                ),
                                ruleTags = "LLM+RULES",
                                preselected = (index == 0) // Auto-accept top suggestion
                            )
                        )
                        // Counts saved rows only; a transaction whose suggestions all fall below
                        // minConfidence adds nothing.
                        candidatesGenerated++
                    }

            } catch (e: Exception) {
                // The transaction stays counted in the returned "transactions" total even though
                // it produced no candidates.
                log.error("Failed to analyze transaction ${tx.id}: ${e.message}", e)
            }
        }

        // "transactions" is the number of rows loaded, not the number processed successfully.
        return mapOf(
            "success" to true,
            "message" to "Categorization analysis complete",
            "transactions" to stagingTxs.size,
            "candidatesGenerated" to candidatesGenerated
        )
    }

    /**
     * Generate ranked subcategory candidates with streaming progress updates
     */
    fun suggestStream(topK: Int = 5, minConfidence: Double = 0.1): Flow<ServerSentEvent<CategorizationProgress>> =
        flow {
            // The flow is cold: nothing below runs until a subscriber collects it, and each new
            // collection reruns the whole analysis.
            log.info("Starting streaming categorization analysis with topK=$topK, minConfidence=$minConfidence")

            // The outer try covers the loading steps, so a failure there yields a single error
            // event and no completion event.
            try {
                val stagingTxs = stagingRepo.findAll().toList()
                val accounts = accountPort.findAll().associateBy { it.accountNumber }
                loadRules()

                val totalTransactions = stagingTxs.size
                var processedCount = 0
                var totalCandidatesGenerated = 0

                log.info("Streaming $totalTransactions transactions")

                // Same per-transaction steps as suggest, but each outcome is also reported to the
                // client as it happens.
                for (tx in stagingTxs) {
                    try {
                        // Old candidates are removed first, so a failure later in this block
                        // leaves the transaction with none.
                        candidateRepo.deleteByStagingTxId(tx.id!!)
                        val linkedTx = tx.linkedStagingTxId?.let {
                            stagingRepo.findPairedTransaction(tx.id!!, it).first()
                        }
                        val ruleMatches = rulesService.findMatches(tx, linkedTx)
                        val query = generateSimilarityQuery(tx)
                        // Unlike suggest, this keeps every search result. llmAnalyze still shows
                        // only five of them in the prompt, but the saved "similarTransactions"
                        // count reflects the full list.
                        val similars = transactionPort.searchSimilar(query).toList()
                        val subs = subcategoryRepo.findAll().toList().associate { it.id!! to it.name }
                        val suggestions = llmAnalyze(tx, linkedTx, similars, ruleMatches, subs, accounts)

                        var candidatesForThisTx = 0

                        // Same take-then-filter order as in suggest, so fewer than topK candidates
                        // may be saved and the first survivor is preselected.
                        suggestions.take(topK)
                            .filter { it.confidence >= minConfidence }
                            .forEachIndexed { index, result ->
                                val confidenceDecimal = BigDecimal.valueOf(result.confidence)
                                candidateRepo.save(
                                    CategorizationCandidateEntity(
                                        stagingTxId = tx.id!!,
                                        suggestedSubcategoryName = result.subcategory,
                                        score = confidenceDecimal,
                                        confidence = confidenceDecimal,
                                        reasons = objectMapper.writeValueAsString(
                                            mapOf(
                                                "reasoning" to result.reasoning,
                                                "source" to "LLM",
                                                "ruleHintsUsed" to ruleMatches.size,
                                                "similarTransactions" to similars.size,
                                                "reasonList" to result.reasonList
                                            )
                                        ),
                                        ruleTags = "LLM+RULES",
                                        preselected = (index == 0)
                                    )
                                )
                                candidatesForThisTx++
                            }

                        // Running totals feed the completion event below.
                        totalCandidatesGenerated += candidatesForThisTx
                        // Incremented only on success, so after any failure the completion event's
                        // processedCount is lower than totalTransactions.
                        processedCount++

                        // Stream progress update
                        emit(
                            ServerSentEvent.builder<CategorizationProgress>()
                                .data(
                                    CategorizationProgress(
                                        status = "progress",
                                        currentTransaction = tx.id,
                                        description = tx.description,
                                        candidates = candidatesForThisTx,
                                        totalTransactions = totalTransactions,
                                        processedCount = processedCount,
                                        message = "Processed transaction ${tx.id}: $candidatesForThisTx candidates"
                                    )
                                )
                                .build()
                        )

                    } catch (e: Exception) {
                        if (e is CancellationException) throw e // the client went away: stop, emit nothing more
                        // After logging, an error event is emitted and the loop continues with the
                        // next transaction.
                        log.error("Failed to analyze transaction ${tx.id}: ${e.message}", e)

                        // Stream error update
                        emit(
                            ServerSentEvent.builder<CategorizationProgress>()
                                .data(
                                    CategorizationProgress(
                                        status = "error",
                                        currentTransaction = tx.id,
                                        error = e.message
                                    )
                                )
                                .build()
                        )
                    }
                }

                // Stream completion
                emit(
                    ServerSentEvent.builder<CategorizationProgress>()
                        .data(
                            CategorizationProgress(
                                status = "complete",
                                totalTransactions = totalTransactions,
                                processedCount = processedCount,
                                candidates = totalCandidatesGenerated,
                                message = "Categorization analysis complete: $totalCandidatesGenerated candidates for $processedCount transactions"
                            )
                        )
                        .build()
                )

            } catch (e: Exception) {
                // Rethrown for the same reason as the inner catch; any other failure becomes a
                // final error event instead of an exception on the stream.
                if (e is CancellationException) throw e
                log.error("Streaming categorization failed: ${e.message}", e)
                emit(
                    ServerSentEvent.builder<CategorizationProgress>()
                        .data(
                            CategorizationProgress(
                                status = "error",
                                error = "Categorization failed: ${e.message}"
                            )
                        )
                        .build()
                )
            }
        }

    /**
     * Use LLM to generate a tailored similarity query for finding relevant transactions.
     */
    private suspend fun generateSimilarityQuery(tx: StagingTransactionEntity): String {
        // The examples show the expected pattern shape; the reply is used verbatim apart from
        // quote stripping, so the pattern's format depends entirely on the model.
        val systemPrompt = """
You are a PostgreSQL query expert. Generate a SIMILAR TO pattern for finding similar transactions.

Rules:
- Use SQL SIMILAR TO syntax (%, _, [], [^], |)
- Focus on the most distinctive parts of the description
- Ignore amounts, dates, and transaction IDs
- Make it broad enough to find similar transactions but specific enough to be useful
- keywords must be lowercased

Example:
Input: "WITHDRAWAL-ATM TRANSACTION AT WESTPAC ATM 1234 PERTH"
Output: %WITHDRAWAL%ATM%WESTPAC%

Example:
Input: "ALDI STORES BELMONT"
Output: %ALDI%STORES%
--------------------------------
    """.trimIndent()

        // Amount and account are sent as context even though the system prompt tells the model to
        // ignore amounts.
        val prompt = """
Transaction Description: "${tx.description}"
Account: ${tx.accountNumber}
Amount: ${tx.amount}

Generate ONLY the SIMILAR TO pattern (no explanation):
        """.trimIndent()

        return try {
            // SIMILARITY_QUERY tags the request so the provider can tell it apart from the
            // categorization call.
            val response = llmProvider.complete(prompt, systemPrompt, LLMOperationType.SIMILARITY_QUERY)
            // Strips surrounding whitespace and one leading and trailing double quote, so a reply
            // of "\"%ALDI%STORES%\"" becomes %ALDI%STORES%.
            response.trim().removePrefix("\"").removeSuffix("\"")
        } catch (e: Exception) {
            // The fallback keeps up to three space-separated words longer than three characters.
            // "ALDI STORES BELMONT" gives %ALDI%STORES%BELMONT%, and a description with no such
            // word gives %%.
            log.error("LLM query generation failed: ${e.message}", e)
            // Fallback: use key words from description
            val keywords = tx.description.split(" ").filter { it.length > 3 }.take(3)
            "%${keywords.joinToString("%")}%"
        }
    }

    /**
     * Perform LLM analysis with matched rules as hints.
     * Asks the LLM for the top 3-5 subcategories ranked by confidence.
     */
    private suspend fun llmAnalyze(
        tx: StagingTransactionEntity,
        linkedTx: StagingTransactionEntity?,
        similars: List<Transaction>,
        matchedRules: List<RuleMatchResult>,
        subcategories: Map<Long, String>,
        accounts: Map<String?, Account>
    ): List<CategorizationSuggestion> {
        // Only subcategory names are listed; the model answers with names, which are stored as
        // text and resolved to an id later in confirm.
        val systemPrompt = """
You are a financial transaction categorization expert.
Analyze the transaction and suggest the top 3-5 most appropriate subcategories with confidence scores.

CRITICAL DECISION RULES:
1. If matched rules are provided, your FIRST suggestion MUST be one of the matched rule subcategories
2. You may provide alternative suggestions ONLY if you have strong evidence to doubt the matched rules
3. ALL suggested subcategories MUST exist in the available subcategory list
4. Respond with ONLY valid JSON, no markdown or explanation

Rule hierarchy (most to least specific):
    - ACCOUNT: Exact account pair + Flow matching (highest confidence)
    - REGEX: Account + Keywords + Flow matching (medium confidence)
    - LIST: Keyword list matching (lowest confidence)

Available subcategories: ${subcategories.values.joinToString(", ")}

Order suggestions by highest confidence score first.

VALID JSON OUTPUT :
{
  "suggestions": [
     {
        "subcategory": "subcategory name from list above",
        "confidence": 0.95,
        "reasoning": "brief explanation why this subcategory fits",
        "reason_list": [
          {"name": "reason 1", "score": 0.8},
          {"name": "reason 2", "score": 0.6}
        ]
     }
  ]
}

If unsure, use confidence < 0.5 and subcategory "Other Expenses".
        """.trimIndent()

        // This runs before the try below, so an account number missing from the map throws here
        // and fails the caller's whole transaction instead of producing the fallback suggestion.
        val type = accounts[tx.accountNumber]!!.type
        // Transaction PAIR if EXISTS
        val pairedPrompt = if (linkedTx !== null) {
            // The same requirement applies to the linked transaction's account.
            val linkedType = accounts[linkedTx.accountNumber]!!.type
            """
Linked Transaction (paired transfer, do not categorize):
    - Id: ${linkedTx.id}
    - Description: ${linkedTx.description}
    - Amount: $${linkedTx.amount}
    - Posted date: ${linkedTx.postedDate}
    - Account: ${linkedTx.accountNumber}
    - AccountType: $linkedType
""".trimIndent()
        } else {
            ""
        }

        // The header shows the full similar count, but only the first five are listed. Each
        // subcategory name is looked up by id, so an id with no name renders as null. An empty
        // pairedPrompt simply leaves blank lines.
        val prompt = """
Transaction to categorize:
    - Id: ${tx.id}
    - Description: ${tx.description}
    - Amount: $${tx.amount}
    - Posted date: ${tx.postedDate}
    - Account: ${tx.accountNumber}
    - AccountType: $type

$pairedPrompt

Similar past transactions (${similars.size}):
${similars.take(5).joinToString("\n") { 
            "    - {\n\t\t\"subcategory\": \"${subcategories[it.subcategoryId]}\",\n\t\t\"amount\": \"$${it.amount}\",\n\t\t\"Posted Date\": \"${it.date}\",\n\t\t\"description\": \"${it.description}\"\n\t}" }}

Matched rules (${matchedRules.size}):
${if (matchedRules.isEmpty()) "None" else matchedRules.joinToString("\n") { 
            "    - {\n\t\t\"subcategory\": \"${it.subcategory}\",\n\t\t\"ruleType\": \"${it.matchType?.uppercase()}\"\n\t}" 
        }}



Analyze this transaction and respond with JSON only.
        """.trimIndent()

        // Debug only, since the prompt includes transaction descriptions and amounts.
        log.debug("LLM Prompt:\n$prompt")

        return try {
            // CATEGORIZATION tags this request separately from the query generation call.
            val response = llmProvider.complete(prompt, systemPrompt, LLMOperationType.CATEGORIZATION)
            log.debug("LLM Response: $response")

            // Removes a markdown code fence if the model added one, so "```json\n{...}\n```"
            // becomes "{...}". Once the ```json prefix is removed, the plain ``` removal finds
            // nothing.
            val cleanJson = response.trim()
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()

            // Invalid JSON throws here and lands in the catch, which returns the single fallback
            // suggestion.
            val json = objectMapper.readTree(cleanJson)

            val suggestions = json.get("suggestions")
            // A reply without a "suggestions" array is not an error; it takes the else branch.
            if (suggestions != null && suggestions.isArray) {
                // Model order is kept as-is; the list is not re-sorted by confidence.
                val llmSuggestions = suggestions.map { suggestion ->
                    // Parse reason_list array
                    val reasonList = mutableListOf<Map<String, Any>>()
                    val reasonListNode = suggestion.get("reason_list")
                    if (reasonListNode != null && reasonListNode.isArray) {
                        reasonListNode.forEach { reasonNode ->
                            val name = reasonNode.get("name")?.asText() ?: ""
                            val score = reasonNode.get("score")?.asDouble() ?: 0.0
                            reasonList.add(mapOf("name" to name, "score" to score))
                        }
                    }

                    // Missing fields get defaults, so a bare {} entry becomes "Other Expenses" at
                    // 0.3.
                    CategorizationSuggestion(
                        subcategory = suggestion.get("subcategory")?.asText() ?: "Other Expenses",
                        confidence = suggestion.get("confidence")?.asDouble() ?: 0.3,
                        reasoning = suggestion.get("reasoning")?.asText() ?: "LLM analysis",
                        reasonList = reasonList
                    )
                }

                // Enforce rule matching: if matchedRules exist, ensure first suggestion matches one
                if (matchedRules.isNotEmpty()) {
                    // Rule subcategories are nullable, so the set may contain null.
                    val matchedSubcategories = matchedRules.map { it.subcategory }.toSet()
                    val firstSuggestion = llmSuggestions.firstOrNull()

                    // Only the top suggestion is checked; later suggestions may name anything,
                    // including subcategories outside the list.
                    if (firstSuggestion != null && !matchedSubcategories.contains(firstSuggestion.subcategory)) {
                        log.warn("LLM suggested '${firstSuggestion.subcategory}' but matched rules are: $matchedSubcategories. Using matched rule instead.")
                        // Override: use top matched rule as the authoritative suggestion
                        val topMatchedRule = matchedRules.first()
                        // Confidence comes from the rule, not the model, and a rule without a
                        // subcategory falls back to "Other Expenses".
                        val correctedSuggestion = CategorizationSuggestion(
                            subcategory = topMatchedRule.subcategory ?: "Other Expenses",
                            confidence = topMatchedRule.confidence,
                            reasoning = "Matched ${topMatchedRule.matchType} rule (LLM suggestion overridden)",
                            reasonList = listOf(mapOf("name" to "Rule match (${topMatchedRule.matchType})", "score" to topMatchedRule.confidence))
                        )
                        // The corrected entry is prepended and the model's own list is kept after
                        // it, so the result has one extra item. The overridden top pick moves to
                        // index 1.
                        return listOf(correctedSuggestion) + llmSuggestions
                    }
                }

                // Reached when there are no rule matches or the model's first pick already agrees
                // with one.
                llmSuggestions
            } else {
                // Fallback: return single "Other Expenses" suggestion
                listOf(
                    CategorizationSuggestion(
                        subcategory = "Other Expenses",
                        confidence = 0.3,
                        reasoning = "No suggestions returned",
                        reasonList = emptyList()
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure from the provider, parsing or mapping ends here and returns the same 0.3
            // "Other Expenses" shape, with a different reasoning text.
            log.error("LLM analysis failed: ${e.message}", e)
            listOf(
                CategorizationSuggestion(
                    subcategory = "Other Expenses",
                    confidence = 0.3,
                    reasoning = "Failed to parse LLM response",
                    reasonList = emptyList()
                )
            )
        }
    }

    /**
     * Carries one ranked suggestion from llmAnalyze to the save loops; confidence is stored as
     * both score and confidence, and reasonList entries hold "name" and "score" pairs serialized
     * into the candidate's reasons JSON.
     */
    data class CategorizationSuggestion(
        val subcategory: String,
        val confidence: Double,
        val reasoning: String,
        val reasonList: List<Map<String, Any>> = emptyList()
    )

    /**
     * Confirm a categorization candidate
     */
    suspend fun confirm(candidateId: Long): Map<String, Any> {
        /**
         * Missing records surface as IllegalArgumentException, so callers can tell a bad id from
         * other failures.
         */
        val candidate = candidateRepo.findById(candidateId)
            ?: throw IllegalArgumentException("Candidate not found: $candidateId")

        // Update staging transaction with mapped subcategory ID and categorized flag
        val stagingTx = stagingRepo.findById(candidate.stagingTxId)
            ?: throw IllegalArgumentException("Staging transaction not found: ${candidate.stagingTxId}")

        // Look up subcategory ID from name
        val subcategory = subcategoryRepo.findByName(candidate.suggestedSubcategoryName)
        /**
         * The stored name must resolve to a database subcategory. If it does not, this throws
         * before anything is saved, and the candidate stays undecided.
         */
        if (subcategory == null) {
            log.warn("Subcategory '${candidate.suggestedSubcategoryName}' not found in database")
            throw IllegalArgumentException("Subcategory not found: ${candidate.suggestedSubcategoryName}")
        } else {
            // The staging transaction is updated before the candidate is marked, so a failure in
            // the candidate save leaves the mapping in place.
            stagingTx.mappedSubcategoryId = subcategory.id
            stagingTx.categorized = true
            stagingRepo.save(stagingTx)
            log.info("Mapped staging tx ${stagingTx.id} to subcategory ${subcategory.name} (ID: ${subcategory.id})")
        }

        // Mark as accepted
        candidate.decision ="ACCEPTED"
        /**
         * decidedAt records when the decision was made; rejectUndecidedCandidates stamps the
         * others the same way.
         */
        candidate.decidedAt = Instant.now()
        candidateRepo.save(candidate)

        // Mark other candidates as rejected
        rejectUndecidedCandidates(candidate.stagingTxId, except = candidateId)

        /**
         * Reports the name stored on the candidate, which is the name the lookup above matched.
         */
        return mapOf(
            "success" to true,
            "message" to "Categorization confirmed",
            "candidateId" to candidateId,
            "subcategory" to candidate.suggestedSubcategoryName
        )
    }

    /**
     * Reject a categorization candidate
     */
    suspend fun reject(candidateId: Long): Map<String, Any> {
        // Rejecting one candidate changes neither the staging transaction nor its other
        // candidates.
        val candidate = candidateRepo.findById(candidateId)
            ?: throw IllegalArgumentException("Candidate not found: $candidateId")

        // Overwrites any earlier decision, including ACCEPTED, without checking it.
        candidate.decision = "REJECTED"
        candidate.decidedAt = Instant.now()
        candidateRepo.save(candidate)

        // The response carries no subcategory because nothing was mapped.
        return mapOf(
            "success" to true,
            "message" to "Categorization rejected",
            "candidateId" to candidateId
        )
    }

    /**
     * Manually categorize a staging transaction with a user-chosen subcategory
     */
    suspend fun manualCategorization(stagingTxId: Long, subcategoryId: Long): Map<String, Any> {
        // Both ids are checked before anything is written, so a bad subcategory id leaves the
        // transaction unchanged.
        val stagingTx = stagingRepo.findById(stagingTxId)
            ?: throw IllegalArgumentException("Staging transaction not found: $stagingTxId")
        val subcategory = subcategoryRepo.findById(subcategoryId)
            ?: throw IllegalArgumentException("Subcategory not found: $subcategoryId")

        // Overrides any mapping set earlier by confirm.
        stagingTx.mappedSubcategoryId = subcategory.id
        stagingTx.categorized = true
        stagingRepo.save(stagingTx)
        log.info("Manually mapped staging tx ${stagingTx.id} to subcategory ${subcategory.name} (ID: ${subcategory.id})")

        // Undecided candidates of this transaction are superseded by the manual choice
        rejectUndecidedCandidates(stagingTxId)

        // Returns the subcategory's name from the database, not from any candidate.
        return mapOf(
            "success" to true,
            "message" to "Transaction categorized manually",
            "stagingTxId" to stagingTxId,
            "subcategory" to subcategory.name
        )
    }

    /**
     * With except left null, every undecided candidate of the transaction is rejected; confirm
     * passes its accepted id, which was already saved as ACCEPTED, so the guard only makes that
     * explicit.
     */
    private suspend fun rejectUndecidedCandidates(stagingTxId: Long, except: Long? = null) {
        // Candidates that already have a decision keep it; only null decisions are changed.
        candidateRepo.findByStagingTxId(stagingTxId)
            .toList()
            .forEach { other ->
                if (other.id != except && other.decision == null) {
                    // Each rejected row is saved individually, with its own timestamp.
                    other.decision = "REJECTED"
                    other.decidedAt = Instant.now()
                    candidateRepo.save(other)
                }
            }
    }
}
