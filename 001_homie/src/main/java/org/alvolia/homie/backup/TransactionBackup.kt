/*
 * Holds one transaction's fields for a backup. Its account, optional subcategory, linked
 * transaction and target account are held by id, type and status are plain strings, and
 * isReconciled keeps its JSON key as written.
 */
package org.alvolia.homie.backup

import com.fasterxml.jackson.annotation.JsonProperty
import java.math.BigDecimal
import java.time.LocalDate

data class TransactionBackup(
    val id: Long,
    val accountId: Long,
    val amount: BigDecimal,
    val type: String,
    val subcategoryId: Long?,
    val date: LocalDate,
    val description: String?,
    val notes: String?,
    val tags: List<String>,
    val linkedTransactionId: Long?,
    val targetAccountId: Long?,
    val status: String,
    @JsonProperty("isReconciled")
    val isReconciled: Boolean
)
