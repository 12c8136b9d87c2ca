/*
 * Maps one row of pairing_candidate, which links a leftId and a rightId with a score. The decision
 * and decidedAt fields stay null until set, reasons defaults to the text {}, and createdAt takes
 * the construction time.
 */
package org.alvolia.homie.staging.pairing

import java.math.BigDecimal
import java.time.Instant

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

@Table("pairing_candidate")
data class PairingCandidateEntity(
    @Id
    var id: Long? = null,
    var leftId: Long,
    var rightId: Long,
    var score: BigDecimal,
    var reasons: String = "{}",
    var preselected: Boolean = false,
    var decision: String? = null,
    var decidedAt: Instant? = null,
    var createdAt: Instant = Instant.now(),
)
