package org.alvolia.homie.staging.pairing

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.staging.StagingTransactionEntity
import org.alvolia.homie.staging.StagingTransactionRepository
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Service for analyzing staging transactions and suggesting transfer pairs.
 * Scores candidate pairs based on amount matching, date proximity, description similarity,
 * and configurable rules.
 */
@Service
class PairingAnalyser(
    private val stagingRepo: StagingTransactionRepository,
    private val candidateRepo: PairingCandidateRepository,
    private val rulesService: PairingRulesService,
) {
    companion object {
        private val log = LoggerFactory.getLogger(PairingAnalyser::class.java)
    }

    /**
     * This is used to store the reasons map as a JSON string on each candidate.
     */
    private val om = jacksonObjectMapper()

    /**
     * Analyze pending staging transactions and generate pairing candidates.
     *
     * @param dateWindowDays Maximum days between transactions to consider a pair
     * @param amountToleranceCents Maximum difference in cents between amounts
     * @param minScore Minimum score threshold to keep a candidate
     * @param topK Maximum number of candidates to keep per debit
     * @return Summary map with results
     */
    suspend fun suggest(
        dateWindowDays: Int = 3,
        amountToleranceCents: Int = 0,
        minScore: BigDecimal = BigDecimal("0.60"),
        topK: Int = 5,
    ): Map<String, Any> {
        log.info("Starting pairing analysis with dateWindow=$dateWindowDays, amountTolerance=$amountToleranceCents, minScore=$minScore, topK=$topK")

        // Load all transactions and keep pending, not yet paired ones with account mappings
        val allTx = stagingRepo.findAll().toList()
        // Only pending rows that have a mapped account and no partner yet can take part in a pair.
        val pending = allTx.filter { it.status == "PENDING" && it.mappedAccountId != null && it.linkedStagingTxId == null }

        if (pending.isEmpty()) {
            // This early result has no debits or credits counts, unlike the normal result.
            return mapOf(
                "success" to true,
                "message" to "No pending transactions to pair",
                "pairsGenerated" to 0
            )
        }

        // Split into debits (negative amounts) and credits (non-negative amounts)
        val (debits, credits) = pending.partition { it.amount.signum() < 0 }

        log.info("Found ${debits.size} debits and ${credits.size} credits")

        // Build hash buckets for credits by integer cents
        val creditBuckets = credits.groupBy { it.amount.cents() }

        var pairsGenerated = 0

        // A credit can appear in the candidates of several debits; nothing here reserves it for
        // one debit.
        for (debit in debits) {
            val keys = debit.amount.bucketKeys(amountToleranceCents)
            // Each credit sits in exactly one bucket and the keys are distinct, so no credit is
            // listed twice for a debit.
            val candidates = keys.flatMap { k -> creditBuckets[k] ?: emptyList() }

            val scored = candidates
                .asSequence()
                .filter { it.mappedAccountId != debit.mappedAccountId } // Must be different accounts
                .filter { credit ->
                    val debitAccount = debit.accountNumber
                    val creditAccount = credit.accountNumber
                    rulesService.isTransferAllowed(debitAccount, creditAccount)
                }
                .filter { within(debit.dateOf(), it.dateOf(), dateWindowDays) }
                .map { credit ->
                    val (sc, reasons) = score(debit, credit)
                    Triple(credit, sc, reasons)
                }
                .filter { it.second >= minScore }
                .sortedByDescending { it.second }
                .take(topK)
                .toList()

            // Old candidates for this debit are replaced only when new ones pass; if none pass,
            // earlier candidates stay as they were.
            if (scored.isNotEmpty()) {
                // Delete existing candidates for this debit before inserting new ones
                candidateRepo.deleteByLeftId(debit.id!!)

                // The list is sorted by score descending, so index 0 is the best match.
                scored.forEachIndexed { idx, (credit, sc, reasons) ->
                    candidateRepo.save(
                        PairingCandidateEntity(
                            leftId = debit.id!!,
                            rightId = credit.id!!,
                            score = sc.setScale(4, RoundingMode.HALF_UP),
                            reasons = om.writeValueAsString(reasons),
                            preselected = idx == 0 // Mark best match as preselected
                        )
                    )
                    pairsGenerated++
                }
            }
        }

        log.info("Generated $pairsGenerated pairing candidates")

        return mapOf(
            "success" to true,
            "message" to "Pairing analysis complete",
            "debits" to debits.size,
            "credits" to credits.size,
            "pairsGenerated" to pairsGenerated
        )
    }

    /**
     * Confirm a pairing between two staging transactions.
     *
     * @param leftId ID of the debit transaction
     * @param rightId ID of the credit transaction
     * @return Summary with transfer group ID
     */
    suspend fun confirm(leftId: Long, rightId: Long): Map<String, Any> {
        log.info("Confirming pair: leftId=$leftId, rightId=$rightId")

        val now = Instant.now()

        // Validate both transactions exist
        val left = stagingRepo.findById(leftId)
            ?: throw IllegalArgumentException("Left transaction not found: $leftId")
        val right = stagingRepo.findById(rightId)
            ?: throw IllegalArgumentException("Right transaction not found: $rightId")

        // Check if either transaction is already paired
        require(left.linkedStagingTxId == null && right.linkedStagingTxId == null) {
            "One or both transactions are already paired"
        }

        // Get all candidates for leftId
        val leftCandidates = candidateRepo.findByLeftId(leftId).toList()
        if (leftCandidates.isEmpty()) {
            throw IllegalArgumentException("No candidates found for leftId=$leftId")
        }

        // Mark the chosen pair as ACCEPTED, others as REJECTED
        leftCandidates.forEach { candidate ->
            candidate.decidedAt = now
            // Every candidate for leftId gets a decision; only the one whose rightId matches is
            // accepted and preselected.
            candidate.decision = if (candidate.rightId == rightId) "ACCEPTED" else "REJECTED"
            candidate.preselected = (candidate.rightId == rightId)
            candidateRepo.save(candidate)
        }

        // Reject all other candidates where leftId appears as a credit
        val leftAsCredit = candidateRepo.findByRightId(leftId).toList()
        // Only undecided candidates are changed, so earlier decisions are kept.
        leftAsCredit.forEach { candidate ->
            if (candidate.decision == null) {
                candidate.decidedAt = now
                candidate.decision = "REJECTED"
                candidate.preselected = false
                candidateRepo.save(candidate)
                log.debug("Rejected candidate ${candidate.id}: leftId=${candidate.leftId} was paired elsewhere")
            }
        }

        // Reject all other candidates where rightId appears as a leftId but wasn't chosen
        val rightAsDebit = candidateRepo.findByLeftId(rightId).toList()
        rightAsDebit.forEach { candidate ->
            if (candidate.decision == null) {
                candidate.decidedAt = now
                candidate.decision = "REJECTED"
                candidate.preselected = false
                candidateRepo.save(candidate)
                log.debug("Rejected candidate ${candidate.id}: rightId=${candidate.rightId} was paired elsewhere")
            }
        }

        // Reject all other candidates where rightId appears as a rightId but wasn't chosen
        val rightAsCredit = candidateRepo.findByRightId(rightId).toList()
        rightAsCredit.forEach { candidate ->
            if (candidate.decision == null && candidate.leftId != leftId) {
                candidate.decidedAt = now
                candidate.decision = "REJECTED"
                candidate.preselected = false
                candidateRepo.save(candidate)
                log.debug("Rejected candidate ${candidate.id}: rightId=${candidate.rightId} was paired elsewhere")
            }
        }

        // Generate transfer group ID
        val transferId = UUID.randomUUID().toString()

        // Update both transactions
        left.linkedStagingTxId = right.id
        // Both rows point at each other and share one group id, which makes the pair symmetric.
        left.transferGroupId = transferId

        right.linkedStagingTxId = left.id
        right.transferGroupId = transferId

        stagingRepo.save(left)
        stagingRepo.save(right)

        log.info("Confirmed pair with transferId=$transferId")

        return mapOf(
            "success" to true,
            "message" to "Pair confirmed",
            "leftId" to leftId,
            "rightId" to rightId,
            "transferId" to transferId
        )
    }

    /**
     * Reject a pairing candidate.
     *
     * @param leftId ID of the debit transaction
     * @param rightId ID of the credit transaction
     * @return Summary of rejection
     */
    suspend fun reject(leftId: Long, rightId: Long): Map<String, Any> {
        log.info("Rejecting pair: leftId=$leftId, rightId=$rightId")

        // Only the candidate row is rejected; the staging transactions are not changed.
        val candidate = candidateRepo.findByLeftId(leftId).toList()
            .find { it.rightId == rightId }
            ?: throw IllegalArgumentException("Candidate not found: leftId=$leftId, rightId=$rightId")

        candidate.decidedAt = Instant.now()
        candidate.decision = "REJECTED"
        candidate.preselected = false
        candidateRepo.save(candidate)

        return mapOf(
            "success" to true,
            "message" to "Pair rejected",
            "leftId" to leftId,
            "rightId" to rightId
        )
    }

    /**
     * Clear all pairing candidates.
     */
    suspend fun clearAll(): Map<String, Any> {
        candidateRepo.deleteAllCandidates()
        return mapOf(
            "success" to true,
            "message" to "All pairing candidates cleared"
        )
    }

    // --- Utility functions ---

    private fun BigDecimal.cents(): Int = this.abs().movePointRight(2).toInt()

    /**
     * Keys are absolute cents, for example 12345 with tolerance 2 gives 12343..12347; a negative
     * tolerance is treated as 0, so only the exact bucket is searched.
     */
    private fun BigDecimal.bucketKeys(tolCents: Int): IntRange {
        val k = this.cents()
        val tol = maxOf(tolCents, 0)
        return (k - tol)..(k + tol)
    }

    /**
     * The window is inclusive and works in both directions: epoch days 10 and 13 pass with a
     * window of 3.
     */
    private fun within(a: LocalDate, b: LocalDate, windowDays: Int): Boolean =
        kotlin.math.abs(a.toEpochDay() - b.toEpochDay()) <= windowDays

    /**
     * The posted date is preferred, and the transaction date is used when the posted date is
     * missing.
     */
    private fun StagingTransactionEntity.dateOf(): LocalDate =
        this.postedDate ?: this.transactionDate

    // --- Scoring logic ---

    private fun tokens(s: String): Set<String> =
        s.lowercase()
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .split("\\s+".toRegex())
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * For example "tfr to savings" against "tfr from savings" shares 2 of 4 distinct tokens,
     * giving 0.5; an empty or symbol-only description gives 0.
     */
    private fun jaccard(a: String, b: String): Double {
        val ta = tokens(a)
        val tb = tokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val i = ta.intersect(tb).size.toDouble()
        val u = ta.union(tb).size.toDouble()
        return i / u
    }

    private fun keywordBonus(a: String, b: String): Double {
        val kw = setOf("tfr", "transfer", "osko", "payid", "to", "from", "goal")
        val ta = tokens(a)
        val tb = tokens(b)
        // Each side is counted on its own, so a keyword found in both descriptions counts twice;
        // the cap of 4 limits this to +0.04.
        val hit = (ta.intersect(kw).size + tb.intersect(kw).size).coerceAtMost(4)
        return hit * 0.01 // up to +0.04
    }

    private fun accountRelationBonus(accountIdA: Long?, accountIdB: Long?): Double {
        // Give a small bonus if accounts are different (they should be for transfers)
        return if (accountIdA != null && accountIdB != null && accountIdA != accountIdB) 1.0 else 0.0
    }

    private fun score(debit: StagingTransactionEntity, credit: StagingTransactionEntity): Pair<BigDecimal, Map<String, Any>> {
        // compareTo ignores scale, so 100.0 and 100.00 count as equal where equals would not.
        val amtEqual = debit.amount.abs().compareTo(credit.amount.abs()) == 0
        // Debits are negative and credits non-negative, so adding the signed cents gives their
        // gap, for example -100.00 and 99.50 give -10000 + 9950 = -50, so 50; amountScore then
        // falls to 1 - 50/500 = 0.9 and reaches 0 at 500 cents.
        val amtDiffCents = (debit.amount.movePointRight(2).toLong() + credit.amount.movePointRight(2).toLong())
            .let { kotlin.math.abs(it).toInt() } // 0 if exact

        val days = kotlin.math.abs(debit.dateOf().toEpochDay() - credit.dateOf().toEpochDay()).toInt()

        // components
        val amountScore = if (amtEqual) 1.0 else (1.0 - (amtDiffCents / 500.0)).coerceAtLeast(0.0) // penalize cents diff
        // 3 days gives 0.4, so with the default 3-day window the date part is never below 0.4.
        val dateScore = (1.0 - (days / 5.0)).coerceAtLeast(0.0) // 0-day=1.0, 5+ days=0
        val descScore = jaccard(debit.description ?: "", credit.description ?: "")
        val kwBonus = keywordBonus(debit.description ?: "", credit.description ?: "")
        // In suggest both mapped accounts are non-null and different, so this is always 1.0 there
        // and adds a flat 0.05; an exact amount on the same day with no shared words scores 0.85.
        val relBonus = accountRelationBonus(debit.mappedAccountId, credit.mappedAccountId)

        // Check if pair matches any rules
        val ruleMatch = rulesService.checkPair(debit, credit)
        val ruleBonus = if (ruleMatch.matched) {
            // A rule at full confidence adds up to 0.25, which can lift a weak amount or date
            // match above minScore.
            ruleMatch.confidence * 0.25 // Bonus scaled by rule confidence
        } else {
            0.0
        }

        // weighted sum
        val total = (0.55 * amountScore) +
                    (0.25 * dateScore) +
                    (0.15 * descScore) +
                    (0.05 * relBonus) +
                    kwBonus +
                    ruleBonus

        // The parts can add up to 1.29 (0.55 + 0.25 + 0.15 + 0.05 + 0.04 + 0.25), so strong pairs
        // with a rule match all clamp to 1.0 and tie.
        val score = total.coerceIn(0.0, 1.0)

        val reasons = mutableMapOf<String, Any>(
            "amountScore" to amountScore,
            "dateScore" to dateScore,
            "descScore" to descScore,
            "accountRelation" to relBonus,
            "keywordBonus" to kwBonus,
            "amtDiffCents" to amtDiffCents,
            "days" to days,
            "ruleBonus" to ruleBonus
        )

        // Add rule match details if applicable
        if (ruleMatch.matched) {
            reasons["ruleMatched"] = true
            reasons["ruleId"] = ruleMatch.ruleId ?: ""
            reasons["ruleSubcategory"] = ruleMatch.subcategory ?: ""
            reasons["ruleConfidence"] = ruleMatch.confidence
        } else {
            reasons["ruleMatched"] = false
        }

        // BigDecimal(Double) keeps the full binary value; it is rounded to 4 places only when
        // saved.
        return BigDecimal(score) to reasons
    }
}
