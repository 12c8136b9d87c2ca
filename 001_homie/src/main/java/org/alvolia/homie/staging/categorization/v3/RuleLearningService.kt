/*
 * Turns confirmed transaction history into categorization rules by asking an LLM to describe what
 * each subcategory's transactions have in common, and reports how stored rules are performing.
 * analyzeAndSuggestRules loads and filters transactions and groups them by subcategory. It hands
 * each large enough group to generateRuleForSubcategory, which builds the prompts, calls the LLM
 * and relies on parseLLMRuleResponse to turn the reply into LLMRuleData. Each resulting rule is
 * saved through rulesManagementService as soon as it is built, so a failure in a later subcategory
 * does not undo earlier ones. analyzeRulePerformance works separately, reading saved rule metadata
 * and mapping precision to a recommendation.
 */
package org.alvolia.homie.staging.categorization.v3

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.databind.DeserializationFeature
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.llm.LLMOperationType
import org.alvolia.homie.llm.LLMProvider
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.alvolia.homie.transactions.TransactionStatus
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Service for generating V3 rules from confirmed transactions and analyzing rule performance.
 */
@Service
class RuleLearningService(
    private val llmProvider: LLMProvider,
    private val transactionPort: TransactionPort,
    private val rulesManagementService: CategorizationRulesManagementServiceV3
) {
    private val log = LoggerFactory.getLogger(javaClass)

    companion object {
        // Default minimum number of confirmed transactions a subcategory needs before a rule is
        // attempted for it.
        const val MIN_TRANSACTIONS_FOR_LEARNING = 5
        const val HIGH_CONFIDENCE_THRESHOLD = 0.95
        // A rule becomes ACTIVE, auto-approved and marked LLM_AUTO_APPROVED only when its
        // confidence is at least this value. For example, 0.98 activates the rule, while 0.97
        // leaves it SUGGESTED.
        const val AUTO_APPROVE_THRESHOLD = 0.98
    }

    /**
     * Analyze confirmed transactions and suggest new rules
     */
    suspend fun analyzeAndSuggestRules(
        subcategoryId: Long? = null,
        minTransactions: Int = MIN_TRANSACTIONS_FOR_LEARNING,
        startDate: LocalDate = LocalDate.now().minusYears(1),
        endDate: LocalDate = LocalDate.now()
    ): List<CategorizationRuleV3> {
        log.info("Starting rule learning analysis for subcategoryId: $subcategoryId")

        // Load transactions for the given subcategory, or for the date range if none is given
        val allTransactions = if (subcategoryId != null) {
            // When a subcategoryId is given, startDate and endDate are ignored and every
            // transaction of that subcategory is loaded, although the summary log below still
            // prints the dates.
            transactionPort.findBySubcategoryId(subcategoryId).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        // Keep cleared or reconciled transactions that have a subcategory and a description
        val transactions = allTransactions.filter {
            (it.status == TransactionStatus.CLEARED || it.status == TransactionStatus.RECONCILED) &&
            it.subcategoryId != null &&
            !it.description.isNullOrBlank()
        }

        // The first count is everything loaded; the second is what survived the status,
        // subcategory and description filter.
        log.info("Found ${allTransactions.size} total transactions, ${transactions.size} confirmed with subcategories from $startDate to $endDate")

        // Group by subcategory
        val groupedBySubcategory = transactions
            .filter { it.subcategoryId != null }
            .groupBy { it.subcategoryId!! }

        val suggestedRules = mutableListOf<CategorizationRuleV3>()

        // Inside this loop subcategoryId is the group key, which shadows the method parameter of
        // the same name.
        groupedBySubcategory.forEach { (subcategoryId, txList) ->
            if (txList.size < minTransactions) {
                log.debug("Skipping subcategory $subcategoryId - only ${txList.size} transactions (min: $minTransactions)")
                return@forEach
            }

            log.info("Analyzing ${txList.size} transactions for subcategory $subcategoryId")

            try {
                val rule = generateRuleForSubcategory(subcategoryId, txList)
                if (rule != null) {
                    suggestedRules.add(rule)
                    // The rule is persisted right away rather than after the loop, so the returned
                    // list and the stored rules grow together.
                    rulesManagementService.addRule(rule)
                    log.info("Generated and saved rule: ${rule.id} for subcategory $subcategoryId (confidence: ${rule.confidence})")
                }
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown so that the caller is cancelled rather than
                // having it logged as an ordinary per-subcategory failure.
                if (e is CancellationException) throw e
                log.error("Failed to generate rule for subcategory $subcategoryId", e)
            }
        }

        log.info("Generated ${suggestedRules.size} rule suggestions")
        return suggestedRules
    }

    /**
     * Generate a rule for a specific subcategory based on transaction examples
     */
    private suspend fun generateRuleForSubcategory(
        subcategoryId: Long,
        transactions: List<Transaction>
    ): CategorizationRuleV3? {
        // Null descriptions become empty strings here. The caller has already dropped blank
        // descriptions, so this only matters for other callers.
        val transactionDescriptions = transactions.map { it.description ?: "" }
        val amounts = transactions.map { it.amount }
        val dates = transactions.map { it.date }

        // The JSON shape requested here mirrors LLMRuleData, with name, confidence, conditions,
        // reasoning and distinctiveFeatures. That match is what lets parseLLMRuleResponse map the
        // reply directly.
        val systemPrompt = """
You are a financial categorization expert tasked with identifying patterns in transaction data
and generating categorization rules.

Your task is to analyze a set of transactions that were all categorized into the same subcategory
and identify the common patterns that could be used to automatically categorize similar future transactions.

Focus on:
1. Common keywords in descriptions (merchant names, transaction types)
2. Amount patterns (specific amounts, ranges)
3. Flow direction (income vs expense)

Generate a rule that is:
- Specific enough to avoid false positives
- General enough to catch variations
- Based on the most distinctive, identifying features

You must respond ONLY with a valid JSON object in this exact format:
{
  "name": "Brief rule name",
  "confidence": 0.85,
  "conditions": {
    "operator": "AND",
    "criteria": [
      {
        "type": "keywords",
        "mode": "ANY",
        "values": ["keyword1", "keyword2"],
        "caseInsensitive": true
      }
    ]
  },
  "reasoning": "Explanation of why this rule was generated",
  "distinctiveFeatures": ["feature1", "feature2"]
}

Confidence levels:
- 0.95-1.0: Highly distinctive pattern (e.g., unique merchant name)
- 0.85-0.95: Strong pattern with some variations
- 0.70-0.85: Moderate pattern, may need review
- Below 0.70: Weak pattern, likely reject

IMPORTANT CRITERIA TYPES AND FORMATS:

1. Keywords (use this for most rules):
{
  "type": "keywords",
  "mode": "ANY",
  "values": ["keyword1", "keyword2"],
  "caseInsensitive": true
}

2. Amount (only if specific amounts are critical):
{
  "type": "amount",
  "operator": "AND",
  "conditions": [
    {"op": ">", "value": 100.0}
  ]
}

3. Flow (only if direction matters):
{
  "type": "flow",
  "direction": "OUT"
}

DO NOT use date, account, linked, or script criteria types - focus on keywords and optionally amount/flow.
"""

        // Only the first 20 descriptions are listed, numbered from 1. For 25 transactions the
        // prompt shows 20 lines plus "... and 5 more". The amount and date ranges still come from
        // the minimum and maximum over all transactions.
        val prompt = """
Analyze these ${transactions.size} transactions and generate a categorization rule:

Transaction Descriptions:
${transactionDescriptions.take(20).mapIndexed { i, desc -> "${i + 1}. $desc" }.joinToString("\n")}
${if (transactionDescriptions.size > 20) "\n... and ${transactionDescriptions.size - 20} more" else ""}

Amount Range: ${amounts.minOrNull()} to ${amounts.maxOrNull()}
Date Range: ${dates.minOrNull()} to ${dates.maxOrNull()}

Generate a rule that would match these transactions.
"""

        try {
            val response = llmProvider.complete(prompt, systemPrompt, LLMOperationType.RULE_LEARNING)
            log.debug("LLM response for subcategory $subcategoryId: $response")

            // Parse LLM response
            val ruleData = parseLLMRuleResponse(response)
            if (ruleData != null) {
                val ruleId = "llm-rule-${UUID.randomUUID()}"
                // A reply without a confidence gets 0.8, which is below AUTO_APPROVE_THRESHOLD, so
                // such a rule always ends up SUGGESTED.
                val confidence = ruleData.confidence ?: 0.8

                // Determine status based on confidence
                val status = if (confidence >= AUTO_APPROVE_THRESHOLD) {
                    RuleStatus.ACTIVE
                } else {
                    RuleStatus.SUGGESTED
                }

                val source = if (confidence >= AUTO_APPROVE_THRESHOLD) {
                    RuleSource.LLM_AUTO_APPROVED
                } else {
                    RuleSource.LLM_GENERATED
                }

                // The subcategory id is stored as its decimal string, and priority is fixed at
                // 100. Each training date is turned into an Instant at midnight UTC. The
                // Instant.now() fallbacks apply only to an empty list, and groups from
                // analyzeAndSuggestRules never are. Up to 5 example ids are kept, taken from the
                // first five transactions with null ids dropped.
                return CategorizationRuleV3(
                    id = ruleId,
                    name = ruleData.name ?: "Auto-generated rule for subcategory $subcategoryId",
                    subcategory = subcategoryId.toString(),
                    priority = 100,
                    confidence = confidence,
                    type = "pattern",
                    conditions = ruleData.conditions,
                    description = ruleData.reasoning,
                    source = source,
                    status = status,
                    metadata = RuleMetadata(
                        trainingSize = transactions.size,
                        trainingDateRange = DateRange(
                            start = dates.minOrNull()?.atStartOfDay()?.let { Instant.ofEpochSecond(it.toEpochSecond(ZoneOffset.UTC)) } ?: Instant.now(),
                            end = dates.maxOrNull()?.atStartOfDay()?.let { Instant.ofEpochSecond(it.toEpochSecond(ZoneOffset.UTC)) } ?: Instant.now()
                        ),
                        exampleTransactionIds = transactions.take(5).mapNotNull { it.id },
                        llmModel = llmProvider.getModel(LLMOperationType.RULE_LEARNING),
                        llmReasoning = ruleData.reasoning,
                        llmConfidence = confidence,
                        tags = ruleData.distinctiveFeatures ?: emptyList()
                    ),
                    createdAt = Instant.now(),
                    updatedAt = Instant.now(),
                    approvedAt = if (status == RuleStatus.ACTIVE) Instant.now() else null,
                    approvedBy = if (status == RuleStatus.ACTIVE) "auto-approved" else null
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.error("Failed to generate rule via LLM for subcategory $subcategoryId", e)
        }

        // Reached when the LLM call throws, when the reply has no usable JSON, or when parsing
        // rejects it. The caller treats null as "no rule" and moves on.
        return null
    }

    /**
     * Parse LLM response to extract rule data
     */
    private fun parseLLMRuleResponse(response: String): LLMRuleData? {
        try {
            // Extract the JSON object between the first '{' and the last '}'
            val jsonStart = response.indexOf("{")
            // The +1 makes the substring include the closing brace. A reply with no '}' gives 0
            // here, and one whose last '}' comes before the first '{' fails the same check, so
            // both are reported as having no JSON. For "Sure: {...} hope this helps", only the
            // braces and what lies between them are kept.
            val jsonEnd = response.lastIndexOf("}") + 1

            if (jsonStart == -1 || jsonEnd <= jsonStart) {
                log.error("No JSON found in LLM response")
                return null
            }

            val json = response.substring(jsonStart, jsonEnd)
            log.debug("Extracted JSON from LLM response: $json")

            // Parse with Jackson - configure to be lenient
            val mapper = jacksonObjectMapper()
            mapper.findAndRegisterModules()

            // Configure mapper to be lenient with unknown properties and enums
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // An enum value the model invents becomes null instead of failing the whole parse, and
            // extra fields such as ones outside the requested format are ignored.
            mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)

            // conditions is non-nullable in LLMRuleData, so a reply without it fails
            // deserialization and is handled by the catch below, returning null.
            val ruleData = mapper.readValue(json, LLMRuleData::class.java)

            // Validate that we have at least some criteria
            if (ruleData.conditions.criteria.isEmpty()) {
                log.warn("LLM generated rule with no criteria - rejecting")
                return null
            }

            log.info("Successfully parsed LLM rule: ${ruleData.name}, confidence: ${ruleData.confidence}, criteria: ${ruleData.conditions.criteria.size}")
            return ruleData
        } catch (e: Exception) {
            // Only the length and the first 500 characters of the reply are logged, which keeps
            // very long LLM output out of the log.
            log.error("Failed to parse LLM rule response. Response length: ${response.length}", e)
            log.error("First 500 chars of response: ${response.take(500)}")
            return null
        }
    }

    /**
     * Analyze rule performance and recommend an action
     */
    suspend fun analyzeRulePerformance(ruleId: String): RulePerformanceAnalysis? {
        // Every call loads the full rule configuration, and an unknown ruleId yields null rather
        // than an analysis.
        val rulesConfig = rulesManagementService.loadRules()
        val rule = rulesConfig.rules.find { it.id == ruleId } ?: return null

        val precision = rule.metadata.precision
        val matchCount = rule.metadata.matchCount
        val correctCount = rule.metadata.correctCount
        val incorrectCount = rule.metadata.incorrectCount

        // Bands are checked from the top down, so a precision of 0.90 gets "Good performance" and
        // 0.70 exactly gets "Moderate". A rule with no recorded precision always gets the
        // insufficient-data message, whatever its match counts are.
        val recommendation = when {
            precision == null -> "Insufficient data for analysis"
            precision >= 0.95 -> "Excellent performance - consider auto-activating"
            precision >= 0.85 -> "Good performance - keep active"
            precision >= 0.70 -> "Moderate performance - monitor closely"
            else -> "Poor performance - consider disabling or retraining"
        }

        // The counts and status are copied unchanged from the stored rule, so this result is a
        // snapshot that does not update when the rule does.
        return RulePerformanceAnalysis(
            ruleId = ruleId,
            ruleName = rule.name,
            precision = precision,
            matchCount = matchCount,
            correctCount = correctCount,
            incorrectCount = incorrectCount,
            status = rule.status,
            recommendation = recommendation
        )
    }

    /**
     * LLM response structure for parsing
     */
    private data class LLMRuleData(
        val name: String?,
        val confidence: Double?,
        val conditions: CompositeCondition,
        val reasoning: String?,
        val distinctiveFeatures: List<String>?
    )

    /**
     * Rule performance analysis result
     */
    data class RulePerformanceAnalysis(
        val ruleId: String,
        val ruleName: String,
        val precision: Double?,
        val matchCount: Int,
        val correctCount: Int,
        val incorrectCount: Int,
        val status: RuleStatus,
        val recommendation: String
    )
}
