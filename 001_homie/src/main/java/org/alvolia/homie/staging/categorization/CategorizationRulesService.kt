/*
 * Scores a staging transaction against categorization rules that are read from a JSON classpath
 * resource at startup. There are three kinds of rule, and each kind has its own checking method.
 * LIST and REGEX rules look for keyword substrings in the lowercased description, while ACCOUNT
 * rules look at the account pair formed by a transaction and its counterpart. findMatches gathers
 * every matching rule into one list ordered by confidence, and getAllSubcategories lists the
 * subcategory names the rules can assign. Everything reads the shared rulesConfig, so loadRules
 * must run first.
 */
package org.alvolia.homie.staging.categorization

import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.annotation.PostConstruct
import org.alvolia.homie.staging.StagingTransactionEntity
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.math.BigDecimal

@Service
class CategorizationRulesService(private val objectMapper: ObjectMapper) {
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Only loadRules sets this, so any read before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rulesConfig: CategorizationRulesConfig

    /**
     * Runs once after construction; a missing resource or malformed JSON throws here and stops the
     * bean from being created.
     */
    @PostConstruct
    fun loadRules() {
        val resource = ClassPathResource("data/categorization-rules.json")
        rulesConfig = objectMapper.readValue(resource.inputStream, CategorizationRulesConfig::class.java)
        log.info("Loaded categorization rules: ${rulesConfig.listRules.size} LIST, ${rulesConfig.regexRules.size} REGEX, ${rulesConfig.accountRules.size} ACCOUNT")
    }

    fun findMatches(
        tx: StagingTransactionEntity,
        pairedTx: StagingTransactionEntity? = null
    ): List<RuleMatchResult> {
        val results = mutableListOf<RuleMatchResult>()

        // Check LIST rules
        results.addAll(checkListRules(tx))

        // Check REGEX rules
        results.addAll(checkRegexRules(tx))

        // Check ACCOUNT rules (if paired transaction provided)
        if (pairedTx != null) {
            results.addAll(checkAccountRules(tx, pairedTx))
        }

        // Every match is kept, highest confidence first; the sort is stable, so ties keep the
        // LIST, REGEX, ACCOUNT order in which they were added.
        return results.sortedByDescending { it.confidence }
    }

    private fun checkListRules(tx: StagingTransactionEntity): List<RuleMatchResult> {
        val descLower = tx.description.lowercase()

        // Rules without clauses are skipped, and any forbidden keyword rejects a rule. When
        // mandatory keywords exist, at least max(1, min) of them must appear; otherwise a rule
        // matches on the absence of forbidden keywords alone.
        return rulesConfig.listRules.mapNotNull { rule ->
            val clauses = rule.clauses ?: return@mapNotNull null

            val mandatoryHits = clauses.mandatory.count { descLower.contains(it.lowercase()) }
            val optionalHits = clauses.optional.count { descLower.contains(it.lowercase()) }
            val forbiddenHits = clauses.forbidden.count { descLower.contains(it.lowercase()) }

            val minRequired = if (clauses.mandatory.isEmpty()) 0 else maxOf(1, clauses.min)
            val matched = forbiddenHits <= 0 && mandatoryHits >= minRequired

            if (!matched) return@mapNotNull null

            val baseConf = rule.confidence
            // Confidence scales with the share of keywords hit: base 0.9 with 2 of 3 mandatory
            // hits gives 0.6. Optional-only rules scale by optional hits, so a match with none of
            // them scores 0, and the maxOf avoids dividing by zero when both lists are empty.
            val confidence = if (clauses.mandatory.isNotEmpty()) {
                baseConf * (mandatoryHits.toDouble() / clauses.mandatory.size)
            } else {
                baseConf * (optionalHits.toDouble() / maxOf(1, clauses.optional.size))
            }

            RuleMatchResult(
                matched = true,
                ruleId = rule.id,
                subcategory = rule.subcategory,
                confidence = confidence,
                matchType = "LIST",
                evidence = mapOf(
                    "mandatoryHits" to mandatoryHits,
                    "optionalHits" to optionalHits,
                    "totalMandatory" to clauses.mandatory.size,
                    "totalOptional" to clauses.optional.size
                )
            )
        }
    }

    private fun checkRegexRules(tx: StagingTransactionEntity): List<RuleMatchResult> {
        val descLower = (tx.description ?: "").lowercase()
        val accountNum = tx.accountNumber
        val amount = tx.amount

        // Keywords are matched as plain substrings, as in LIST rules, but confidence is not scaled
        // and clauses.min is used as is, so a min of 0 accepts a description with no mandatory
        // hits.
        return rulesConfig.regexRules.mapNotNull { rule ->
            // Check account constraint
            if (rule.account != null && accountNum != rule.account) return@mapNotNull null

            // Check flow constraint
            if (rule.flow != null) {
                // A zero amount is neither debit nor credit, so it fails any rule that has a flow;
                // a flow other than "out" or "in" always rejects the rule.
                val isDebit = amount < BigDecimal.ZERO
                val isCredit = amount > BigDecimal.ZERO
                when (rule.flow) {
                    "out" -> if (!isDebit) return@mapNotNull null
                    "in" -> if (!isCredit) return@mapNotNull null
                    else -> return@mapNotNull null
                }
            }

            val clauses = rule.clauses ?: return@mapNotNull null
            val mandatoryHits = clauses.mandatory.count { descLower.contains(it.lowercase()) }
            val forbiddenHits = clauses.forbidden.count { descLower.contains(it.lowercase()) }

            val matched = forbiddenHits <= 0 && mandatoryHits >= clauses.min
            if (!matched) return@mapNotNull null

            RuleMatchResult(
                matched = true,
                ruleId = rule.id,
                subcategory = rule.subcategory,
                confidence = rule.confidence,
                matchType = "REGEX",
                evidence = mapOf(
                    "mandatoryHits" to mandatoryHits,
                    "accountMatched" to (accountNum == rule.account),
                    "flowMatched" to (rule.flow ?: "")
                )
            )
        }
    }

    private fun checkAccountRules(
        tx: StagingTransactionEntity,
        pairedTx: StagingTransactionEntity
    ): List<RuleMatchResult> {
        // Both account numbers must be non-null here, or this throws NullPointerException.
        val txAccount = tx.accountNumber!!
        val pairedAccount = pairedTx.accountNumber!!
        val amount = tx.amount
        val isDebit = amount < BigDecimal.ZERO
        val isCredit = amount > BigDecimal.ZERO

        // A rule matches the account pair in either direction.
        return rulesConfig.accountRules.mapNotNull { rule ->
            // Check if account pair matches (either direction)
            val pairMatches = (rule.account == txAccount && rule.linkedAccount == pairedAccount) ||
                              (rule.account == pairedAccount && rule.linkedAccount == txAccount)
            if (!pairMatches) return@mapNotNull null

            // Check flow direction
            if (rule.flow != null) {
                // When the pair matches in reverse, the rule's flow is flipped: a rule for A to B
                // with flow out, seen from a transaction on B paired with A, requires a positive
                // amount.
                val effectiveFlow = if (rule.account == txAccount && rule.linkedAccount == pairedAccount) {
                    rule.flow
                } else {
                    when (rule.flow) {
                        "out" -> "in"
                        "in" -> "out"
                        else -> return@mapNotNull null
                    }
                }

                when (effectiveFlow) {
                    "out" -> if (!isDebit) return@mapNotNull null
                    "in" -> if (!isCredit) return@mapNotNull null
                    else -> return@mapNotNull null
                }
            }

            // flowType reports "in" for a zero amount too, which can only happen when the rule has
            // no flow.
            RuleMatchResult(
                matched = true,
                ruleId = rule.id,
                subcategory = rule.subcategory,
                confidence = rule.confidence,
                matchType = "ACCOUNT",
                evidence = mapOf(
                    "accountPairMatched" to true,
                    "matchPerspective" to if (rule.account == txAccount) "forward" else "reverse",
                    "flowDirection" to "$txAccount → $pairedAccount",
                    "flowType" to if (isDebit) "out" else "in"
                )
            )
        }
    }

    fun getAllSubcategories(): List<String> {
        // Merges the subcategories of all three rule kinds, drops duplicates and sorts them
        // alphabetically.
        val allRules = rulesConfig.listRules + rulesConfig.regexRules + rulesConfig.accountRules
        return allRules.map { it.subcategory }.distinct().sorted()
    }
}
