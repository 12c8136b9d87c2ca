/*
 * Carries optional changes to one transaction, and every field has a default.
 */
package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

/**
 * type and status are plain strings rather than the enums, and id falls back to 0 when it is left
 * out.
 */
data class UpdateTransactionRequest(
    val id: Long = 0,
    val accountId: Long? = null,
    val amount: BigDecimal? = null,
    val type: String? = null,
    val subcategoryId: Long? = null,
    val date: LocalDate? = null,
    val description: String? = null,
    val notes: String? = null,
    val tags: List<String>? = null,
    val status: String? = null,
    val isReconciled: Boolean? = null,
)
