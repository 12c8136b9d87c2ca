/*
 * Loads pairing rules and account transfer constraints from two classpath JSON files once after
 * construction, then scores DEBIT/CREDIT transaction pairs against the rules. checkPair runs every
 * rule through either an exact account check or a keyword check on one transaction's description,
 * and keeps the match with the highest confidence. isTransferAllowed reads only the constraint
 * map. Every other method depends on loadRules having filled both lateinit fields first.
 */
package org.alvolia.homie.staging.pairing

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import jakarta.annotation.PostConstruct
import org.alvolia.homie.staging.StagingTransactionEntity
import org.alvolia.homie.staging.categorization.RuleMatchResult
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service

@Service
class PairingRulesService {

    companion object {
        private val log = LoggerFactory.getLogger(PairingRulesService::class.java)
    }

    private val om = jacksonObjectMapper()
    private lateinit var rulesConfig: PairingRulesConfig
    private lateinit var constraintsConfig: AccountConstraintsConfig

    @PostConstruct
    fun loadRules() {
        // Load pairing rules
        try {
            val resource = ClassPathResource("data/pairing-rules.json")
            rulesConfig = om.readValue(resource.inputStream)
            log.info("Loaded ${rulesConfig.rules.size} pairing rules (version ${rulesConfig.version})")
        } catch (e: Exception) {
            log.error("Failed to load pairing rules, using empty ruleset", e)
            // With this empty list checkPair returns an unmatched result for every pair, and
            // getVersion reports "0.0".
            rulesConfig = PairingRulesConfig("0.0", "Empty ruleset due to load failure", emptyList())
        }

        // Load account constraints
        try {
            val resource = ClassPathResource("data/account-constraints.json")
            constraintsConfig = om.readValue(resource.inputStream)
            log.info("Loaded ${constraintsConfig.constraints.size} account constraints (version ${constraintsConfig.version})")
        } catch (e: Exception) {
            log.error("Failed to load account constraints, using empty constraints", e)
            // An empty constraint map makes isTransferAllowed return true for every account pair.
            constraintsConfig = AccountConstraintsConfig("0.0", "Empty constraints due to load failure", emptyMap())
        }
    }

    fun isTransferAllowed(fromAccount: String, toAccount: String): Boolean {
        // Constraints are keyed by the receiving account, and an account with no entry accepts
        // transfers from anywhere.
        val constraint = constraintsConfig.constraints[toAccount] ?: return true
        return constraint.canReceiveFrom.contains(fromAccount)
    }

    /**
     * Check if a DEBIT/CREDIT pair matches any rule
     * Returns the best matching rule with highest confidence
     */
    fun checkPair(debitTx: StagingTransactionEntity, creditTx: StagingTransactionEntity): RuleMatchResult {
        // A pair where either side lacks an account number matches no rule.
        val debitAccount = debitTx.accountNumber ?: return RuleMatchResult(false)
        val creditAccount = creditTx.accountNumber ?: return RuleMatchResult(false)

        var bestMatch: RuleMatchResult? = null
        var bestScore = 0.0

        for (rule in rulesConfig.rules) {
            val result = when (rule.type) {
                RuleType.ACCOUNT -> checkAccountRule(rule, debitAccount, creditAccount)
                RuleType.REGEX -> checkRegexRule(rule, debitTx, creditTx)
            }

            // Strict greater-than keeps the earlier rule on ties and never picks a 0.0 match.
            // ACCOUNT matches score 1.0, which a REGEX match equals only when every optional
            // keyword hits or none are listed.
            if (result.matched && result.confidence > bestScore) {
                bestScore = result.confidence
                bestMatch = result
            }
        }

        return bestMatch ?: RuleMatchResult(false)
    }

    private fun checkAccountRule(rule: PairingRule, debitAccount: String, creditAccount: String): RuleMatchResult {
        val fromMatch = debitAccount == rule.accountFrom
        // A rule with a null accountTo never equals the non-null credit account, so an ACCOUNT
        // rule without accountTo never matches.
        val toMatch = creditAccount == rule.accountTo

        return if (fromMatch && toMatch) {
            RuleMatchResult(
                matched = true,
                subcategory = rule.subcategory,
                ruleId = rule.id,
                confidence = 1.0 // Perfect match for account-to-account
            )
        } else {
            RuleMatchResult(false)
        }
    }

    private fun checkRegexRule(rule: PairingRule, debitTx: StagingTransactionEntity, creditTx: StagingTransactionEntity): RuleMatchResult {
        val clauses = rule.clauses ?: return RuleMatchResult(false)

        // Check if this rule applies to this account pair
        val txToCheck = when {
            // Only accountFrom picks the transaction, and the debit side is checked first, so when
            // both transactions carry that account the debit description is the one tested.
            debitTx.accountNumber == rule.accountFrom -> debitTx
            creditTx.accountNumber == rule.accountFrom -> creditTx
            else -> return RuleMatchResult(false)
        }

        // Matching is a case-insensitive substring search because both sides are lowercased, and a
        // null description is searched as empty text.
        val description = (txToCheck.description ?: "").lowercase()

        // Check mandatory clauses (all must match)
        val mandatoryMatches = clauses.mandatory.all { keyword ->
            description.contains(keyword.lowercase())
        }

        if (!mandatoryMatches) {
            return RuleMatchResult(false)
        }

        // Check forbidden clauses (none must match)
        val hasForbidden = clauses.forbidden.any { keyword ->
            description.contains(keyword.lowercase())
        }

        if (hasForbidden) {
            return RuleMatchResult(false)
        }

        // Check optional clauses (at least min must match)
        val optionalMatches = clauses.optional.count { keyword ->
            description.contains(keyword.lowercase())
        }

        // If min exceeds the number of optional keywords, or is above zero with none listed, this
        // rejects every transaction.
        if(optionalMatches < clauses.min) {
            return RuleMatchResult(false)
        }

        // Calculate confidence based on specificity
        val optionalScore = if (clauses.optional.isNotEmpty()) {
            optionalMatches.toDouble() / clauses.optional.size
        } else {
            1.0
        }
        // Matches score from 0.7 to 1.0; for example, 2 of 4 optional keywords gives 0.7 + 0.3 *
        // 0.5 = 0.85.
        val confidence = 0.7 + (0.3 * optionalScore)

        return RuleMatchResult(
            matched = true,
            subcategory = rule.subcategory,
            ruleId = rule.id,
            confidence = confidence
        )
    }

    /**
     * Returns the loaded list itself, or the empty fallback if loading failed.
     */
    fun getAllRules(): List<PairingRule> = rulesConfig.rules

    fun getVersion(): String = rulesConfig.version
}
