/*
 * Immutable holder for one transaction row: identifiers, amount, dates, audit and review fields,
 * and subcategory details.
 */
package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Only txId, storeId, amount and txDate are non-null, and only mappedTransferId has a default
 * (null), so callers must pass every other field.
 */
data class TransactionRecord(
    val txId: Long,
    val storeId: Long,
    val subcategoryTransferId: String?,
    val accountNumber: String?,
    val groupedTransactionId: String?,
    val auditStateId: String?,
    val description: String?,
    val amount: BigDecimal,
    val txDate: LocalDate,
    val postedDate: LocalDate?,
    val externalId: String?,
    val subcategoryAuditStateId: Long?,
    val transferId: String?,
    val mappedTransferId: String? = null,
    val updatedBy: String?,
    val createdBy: Long?,
    val reviewedBy: Long?,
    val reviewedAt: String?,
    val subcategoryId: Long?,
    val subcategoryName: String?
)
