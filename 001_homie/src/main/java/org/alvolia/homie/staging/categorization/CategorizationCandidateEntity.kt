/*
 * Holds one suggested subcategory for a staging transaction, with its score and confidence;
 * decision and decidedAt stay null until the proposal is decided.
 */
package org.alvolia.homie.staging.categorization

import java.math.BigDecimal
import java.time.Instant

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id marks a row that has not been saved yet.
 */
@Table("categorization_candidate")
data class CategorizationCandidateEntity(
    @Id
    var id: Long? = null,

    var stagingTxId: Long,

    var suggestedSubcategoryName: String,

    var score: BigDecimal,
    var confidence: BigDecimal,

    var reasons: String = "{}",

    var ruleTags: String? = null,

    var preselected: Boolean = false,

    var decision: String? = null,

    var decidedAt: Instant? = null,

    var createdAt: Instant = Instant.now()
)
