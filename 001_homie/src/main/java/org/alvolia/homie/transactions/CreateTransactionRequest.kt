/*
 * Holds the fields a caller supplies to create one transaction.
 */
package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Only accountId, amount and type must be given; the rest default to null, empty tags or false.
 */
data class CreateTransactionRequest(
    val accountId: Long,
    val amount: BigDecimal,
    val type: String,
    val subcategoryId: Long? = null,
    val date: LocalDate? = null,
    val description: String? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList(),
    val status: String? = null,
    val isReconciled: Boolean = false
)
