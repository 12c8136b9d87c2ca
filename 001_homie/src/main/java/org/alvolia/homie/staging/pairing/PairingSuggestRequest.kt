/*
 * Parameters for a pairing suggestion, with a default for each one.
 */
package org.alvolia.homie.staging.pairing

import java.math.BigDecimal

data class PairingSuggestRequest(
    val dateWindowDays: Int = 3,
    val amountToleranceCents: Int = 0,
    val minScore: BigDecimal = BigDecimal("0.60"),
    val topK: Int = 5,
)
