/*
 * Maps one row of the staging_transaction table: the raw transaction fields, plus the mapping,
 * pairing and review state that later steps fill in.
 */
package org.alvolia.homie.staging

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

/**
 * The id stays null until the first save, and a null id makes Spring Data insert the row rather
 * than update it. The status starts as PENDING, and both timestamps are set when the object is
 * built.
 */
@Table("staging_transaction")
data class StagingTransactionEntity(
    @Id
    var id: Long? = null,

    var transactionId: String,
    var description: String,
    var amount: BigDecimal,
    var transactionDate: LocalDate,
    var postedDate: LocalDate? = null,
    var accountNumber: String,

    var subcategoryName: String? = null,
    var mappedSubcategoryId: Long? = null,
    var mappedAccountId: Long? = null,
    var linkedStagingTxId: Long? = null,
    var transferGroupId: String? = null,
    var status: String = "PENDING",
    var reviewNotes: String? = null,
    var categorized: Boolean = false,
    var importedTransactionId: Long? = null,
    var importedAt: Instant? = null,
    var createdAt: Instant = Instant.now(),
    var updatedAt: Instant = Instant.now(),
)
