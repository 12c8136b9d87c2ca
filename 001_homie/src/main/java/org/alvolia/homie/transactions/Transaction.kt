package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Transaction domain model representing a financial transaction.
 *
 * For TRANSFER transactions, linkedTransactionId connects to the paired transaction
 * and targetAccountId references the other account.
 */
data class Transaction(
    val id: Long = 0, // 0 = new/unpersisted
    val accountId: Long,
    val amount: BigDecimal,
    val type: TransactionType,
    val subcategoryId: Long? = null, // Foreign key to Subcategory
    val date: LocalDate,
    val description: String? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList(), // Tags for additional metadata
    val linkedTransactionId: Long? = null, // For TRANSFER: links to paired transaction in other account
    val targetAccountId: Long? = null, // For TRANSFER: the destination account
    val status: TransactionStatus = TransactionStatus.PENDING,
    val isReconciled: Boolean = false
)
