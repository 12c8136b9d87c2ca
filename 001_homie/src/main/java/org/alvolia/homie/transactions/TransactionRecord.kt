package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

data class TransactionRecord(
    val txId: Long,
    val accountId: Long,
    val accountName: String,
    val accountNumber: String?,
    val ownerId: Long?,
    val ownerName: String?,
    val description: String?,
    val amount: BigDecimal,
    val txDate: LocalDate,
    val postedDate: LocalDate?,
    val externalId: String?,
    val externalSource: String?,
    val transferId: String?,
    val mappedTransferId: String? = null,
    val bucketId: Long?,
    val bucketName: String?,
    val categoryId: Long?,
    val categoryName: String?,
    val subcategoryId: Long?,
    val subcategoryName: String?
)
