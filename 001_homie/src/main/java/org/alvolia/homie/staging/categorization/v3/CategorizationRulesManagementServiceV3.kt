/*
 * Keeps the V3 categorization rules in one JSON file and changes them by reading the whole file,
 * altering the rule list in memory, and writing the whole file back. Each change method except the
 * public saveRules runs its body inside locked, so one coroutine job at a time does a
 * load-modify-save. Status changes find the rule, check its current status, then hand off to
 * updateRule or deleteRule, which re-read the file under the lock already held. Metric changes go
 * through updateRuleMetrics the same way, while loadRules and getRule read without the lock.
 */
package org.alvolia.homie.staging.categorization.v3

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.File
import java.time.Instant

/**
 * Service for managing V3 categorization rules CRUD operations.
 * Handles loading, saving, and validating rules from JSON configuration.
 */
@Service
class CategorizationRulesManagementServiceV3 {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Instants are written as text rather than numeric timestamps, and findAndRegisterModules adds
     * any Jackson modules found on the classpath so date and time fields can round-trip through
     * the file.
     */
    private val objectMapper: ObjectMapper = jacksonObjectMapper().apply {
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        configure(SerializationFeature.INDENT_OUTPUT, true)
        findAndRegisterModules()
    }

    /**
     * A relative path, so it is resolved against the process working directory and not the
     * classpath.
     */
    private val rulesFilePath = "src/main/resources/data/categorization-rules-v3.json"

    // One load-modify-save of the rules file at a time; a change that calls another (approve -> update) keeps the lock it holds
    private val fileLock = Mutex()

    /**
     * Runs action under fileLock with the current Job as owner; when that Job already holds the
     * lock, as in approveRule calling updateRule, the action runs directly, because withLock with
     * the same owner would throw instead of waiting. With no Job in the context there is no owner
     * to track, and the action runs directly. Since this function is inline, a return null inside
     * a caller's block returns from that caller.
     */
    private suspend inline fun <T> locked(action: () -> T): T {
        val owner = currentCoroutineContext()[Job]
        return if (owner == null || fileLock.holdsLock(owner)) action() else fileLock.withLock(owner, action)
    }

    /**
     * Load all rules from the JSON file
     */
    suspend fun loadRules(): CategorizationRulesV3Config {
        val file = File(rulesFilePath)

        log.debug("Loading V3 rules from: ${file.absolutePath}, exists: ${file.exists()}")

        // A missing file yields an in-memory default with no rules; nothing is written until a
        // later save creates the file.
        if (!file.exists()) {
            log.warn("V3 rules file does not exist at: ${file.absolutePath}, creating empty config")
            return CategorizationRulesV3Config(
                version = "3.0.0",
                description = "V3 Categorization Rules with Learning",
                rules = emptyList()
            )
        }

        // Malformed JSON makes Jackson throw, and the exception reaches every caller that loads.
        val rulesFile = objectMapper.readValue<CategorizationRulesV3Config>(file)
        log.info("Loaded ${rulesFile.rules.size} V3 rules from ${file.absolutePath}")
        return rulesFile
    }

    /**
     * Save all rules to the JSON file
     */
    suspend fun saveRules(rulesFile: CategorizationRulesV3Config) {
        val file = File(rulesFilePath)
        // Creates the data directory on first save; a null parent means the file has no directory
        // part to create.
        file.parentFile?.mkdirs()

        // Only the written copy gets the new lastModifiedAt; callers return their own config
        // object, which keeps the earlier metadata.
        val updatedConfig = rulesFile.copy(
            metadata = rulesFile.metadata.copy(lastModifiedAt = Instant.now())
        )

        // The whole file is overwritten with the full rule list on every save.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, updatedConfig)
        log.info("Saved ${updatedConfig.rules.size} rules to $rulesFilePath")
    }

    /**
     * Get a single rule by ID
     */
    suspend fun getRule(id: String): CategorizationRuleV3? {
        val rulesFile = loadRules()
        // Returns the first rule with this id, or null when none matches.
        return rulesFile.rules.find { it.id == id }
    }

    /**
     * Add a new rule
     */
    suspend fun addRule(rule: CategorizationRuleV3): CategorizationRulesV3Config = locked {
        val rulesFile = loadRules()

        // Check for duplicate ID
        if (rulesFile.rules.any { it.id == rule.id }) {
            // Throwing before saveRules leaves the file unchanged.
            throw IllegalArgumentException("Rule with ID '${rule.id}' already exists")
        }

        val updatedRules = rulesFile.copy(
            rules = rulesFile.rules + rule
        )

        saveRules(updatedRules)
        log.info("Added new rule: ${rule.id} (${rule.name})")
        return updatedRules
    }

    /**
     * Update an existing rule
     */
    suspend fun updateRule(id: String, rule: CategorizationRuleV3): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val index = rulesFile.rules.indexOfFirst { it.id == id }

        // Returns null from updateRule itself, through the inline locked block, without saving.
        if (index == -1) return null

        // The id from the argument always replaces the id inside rule, so the id stored at that
        // index stays the same, and updatedAt is stamped again here even when the caller already
        // set it.
        val updatedRules = rulesFile.rules.toMutableList().apply {
            set(index, rule.copy(id = id, updatedAt = Instant.now()))
        }

        val updatedRulesFile = rulesFile.copy(rules = updatedRules)
        saveRules(updatedRulesFile)

        log.info("Updated rule: $id")
        return updatedRulesFile
    }

    /**
     * Delete a rule by ID
     */
    suspend fun deleteRule(id: String): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val filtered = rulesFile.rules.filter { it.id != id }

        // Equal sizes mean no rule had this id; any rules that share the id are all removed
        // together.
        if (filtered.size == rulesFile.rules.size) return null

        val updatedRulesFile = rulesFile.copy(rules = filtered)
        saveRules(updatedRulesFile)

        log.info("Deleted rule: $id")
        return updatedRulesFile
    }

    /**
     * Approve a rule (SUGGESTED → APPROVED)
     */
    suspend fun approveRule(id: String, approvedBy: String? = null): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        // A missing rule gives null, while a rule in the wrong status throws, so callers can tell
        // the two cases apart.
        if (rule.status != RuleStatus.SUGGESTED) {
            throw IllegalStateException("Cannot approve rule that is not in SUGGESTED status")
        }

        val updatedRule = rule.copy(
            status = RuleStatus.APPROVED,
            approvedAt = Instant.now(),
            approvedBy = approvedBy,
            updatedAt = Instant.now()
        )

        // updateRule re-enters locked under the same Job, loads the file again and replaces the
        // rule at its index.
        return updateRule(id, updatedRule)
    }

    /**
     * Activate a rule (APPROVED or DISABLED → ACTIVE)
     */
    suspend fun activateRule(id: String): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        // Only APPROVED or DISABLED rules may become ACTIVE; SUGGESTED rules must be approved
        // first.
        if (rule.status != RuleStatus.APPROVED && rule.status != RuleStatus.DISABLED) {
            throw IllegalStateException("Cannot activate rule that is not APPROVED or DISABLED")
        }

        val updatedRule = rule.copy(
            status = RuleStatus.ACTIVE,
            updatedAt = Instant.now()
        )

        return updateRule(id, updatedRule)
    }

    /**
     * Disable a rule (* → DISABLED)
     */
    suspend fun disableRule(id: String): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        // There is no status check, so a rule in any state, already DISABLED included, is
        // rewritten as DISABLED.
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        val updatedRule = rule.copy(
            status = RuleStatus.DISABLED,
            updatedAt = Instant.now()
        )

        return updateRule(id, updatedRule)
    }

    /**
     * Archive a rule (* → ARCHIVED)
     */
    suspend fun archiveRule(id: String): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        val updatedRule = rule.copy(
            status = RuleStatus.ARCHIVED,
            updatedAt = Instant.now()
        )

        return updateRule(id, updatedRule)
    }

    /**
     * Reject a suggested rule (deletes it)
     */
    suspend fun rejectRule(id: String): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        if (rule.status != RuleStatus.SUGGESTED) {
            throw IllegalStateException("Cannot reject rule that is not in SUGGESTED status")
        }

        // Rejected rules are simply deleted
        log.info("Rejecting suggested rule: $id (${rule.name})")
        // deleteRule runs re-entrantly under the held lock, so the rule is removed from the file
        // rather than kept with a status.
        return deleteRule(id)
    }

    /**
     * Update rule metadata (metrics)
     */
    suspend fun updateRuleMetrics(
        id: String,
        matchCount: Int? = null,
        correctCount: Int? = null,
        incorrectCount: Int? = null
    ): CategorizationRulesV3Config? = locked {
        val rulesFile = loadRules()
        val rule = rulesFile.rules.find { it.id == id } ?: return null

        // A null argument keeps the stored count, so callers pass only the counter they change.
        val updatedMetadata = rule.metadata.copy(
            matchCount = matchCount ?: rule.metadata.matchCount,
            correctCount = correctCount ?: rule.metadata.correctCount,
            incorrectCount = incorrectCount ?: rule.metadata.incorrectCount
        )

        // Calculate precision
        val precision = if (updatedMetadata.correctCount + updatedMetadata.incorrectCount > 0) {
            // Precision is correct over judged matches, for example 3 correct and 1 incorrect
            // gives 3/(3+1) = 0.75; with no feedback it stays null instead of dividing by zero.
            updatedMetadata.correctCount.toDouble() /
                (updatedMetadata.correctCount + updatedMetadata.incorrectCount)
        } else null

        val updatedRule = rule.copy(
            metadata = updatedMetadata.copy(precision = precision),
            updatedAt = Instant.now()
        )

        return updateRule(id, updatedRule)
    }

    /**
     * Increment match count for a rule
     */
    suspend fun incrementMatchCount(id: String): CategorizationRulesV3Config? = locked {
        // Reading the count and writing count + 1 both happen under the same lock, so two locked
        // increments cannot both build on the same old value.
        val rule = getRule(id) ?: return null
        return updateRuleMetrics(
            id = id,
            matchCount = rule.metadata.matchCount + 1
        )
    }

    /**
     * Record feedback for a rule (correct or incorrect categorization)
     */
    suspend fun recordFeedback(id: String, isCorrect: Boolean): CategorizationRulesV3Config? = locked {
        val rule = getRule(id) ?: return null

        return if (isCorrect) {
            updateRuleMetrics(
                id = id,
                correctCount = rule.metadata.correctCount + 1
            )
        } else {
            updateRuleMetrics(
                id = id,
                incorrectCount = rule.metadata.incorrectCount + 1
            )
        }
    }

    /**
     * Reorder rules (by priority); rules left out of the list keep their priority and follow
     */
    suspend fun reorderRules(ruleIds: List<String>): CategorizationRulesV3Config = locked {
        val rulesFile = loadRules()
        val ruleMap = rulesFile.rules.associateBy { it.id }

        // Earlier ids get higher priorities: for [a, b, c] they become 30, 20, 10. Ids not found
        // in the file are dropped but still count toward the size and the index, so [a, x, c]
        // gives a 30 and c 10. Rules not named are appended in their file order.
        val reorderedRules = ruleIds.mapIndexedNotNull { index, id ->
            ruleMap[id]?.copy(
                priority = (ruleIds.size - index) * 10, // Assign descending priorities
                updatedAt = Instant.now()
            )
        } + rulesFile.rules.filter { it.id !in ruleIds }

        val updatedRulesFile = rulesFile.copy(rules = reorderedRules)
        saveRules(updatedRulesFile)

        log.info("Reordered ${reorderedRules.size} rules")
        return updatedRulesFile
    }

    /**
     * Bulk approve rules
     */
    suspend fun bulkApproveAndActivate(ruleIds: List<String>, approvedBy: String? = null): CategorizationRulesV3Config = locked {
        val rulesFile = loadRules()
        // Matching SUGGESTED rules go straight to ACTIVE, skipping APPROVED, and get the approval
        // fields; named rules in any other status are left as they are. The file is saved even
        // when nothing matched.
        val updatedRules = rulesFile.rules.map { rule ->
            if (rule.id in ruleIds && rule.status == RuleStatus.SUGGESTED) {
                rule.copy(
                    status = RuleStatus.ACTIVE,
                    approvedAt = Instant.now(),
                    approvedBy = approvedBy,
                    updatedAt = Instant.now()
                )
            } else rule
        }

        val updatedRulesFile = rulesFile.copy(rules = updatedRules)
        saveRules(updatedRulesFile)

        log.info("Bulk approved and activated ${ruleIds.size} rules")
        return updatedRulesFile
    }

    /**
     * Bulk reject rules
     */
    suspend fun bulkReject(ruleIds: List<String>): CategorizationRulesV3Config = locked {
        val rulesFile = loadRules()
        // Only named rules still in SUGGESTED status are removed; named rules in any other status
        // stay in the file.
        val updatedRules = rulesFile.rules.filter { rule ->
            !(rule.id in ruleIds && rule.status == RuleStatus.SUGGESTED)
        }

        val updatedRulesFile = rulesFile.copy(rules = updatedRules)
        saveRules(updatedRulesFile)

        log.info("Bulk rejected ${ruleIds.size} rules")
        return updatedRulesFile
    }
}
