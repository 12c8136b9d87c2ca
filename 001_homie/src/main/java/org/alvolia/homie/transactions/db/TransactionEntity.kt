package org.alvolia.homie.transactions.db

import org.alvolia.homie.transactions.TransactionStatus
import org.alvolia.homie.transactions.TransactionType
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table
import java.math.BigDecimal
import java.time.LocalDate

/**
 * A null id makes Spring Data treat the entity as new and insert it, letting the database assign
 * the key. A non-null id is saved as an update of that row. New rows default to PENDING and
 * unreconciled.
 */
@Table("transactions")
data class TransactionEntity(
    @Id
    val id: Long? = null,

    @Column("account_id")
    val accountId: Long,

    val amount: BigDecimal,

    val type: TransactionType,

    @Column("subcategory_id")
    val subcategoryId: Long? = null,

    val date: LocalDate,

    val description: String? = null,

    val notes: String? = null,

    @Column("linked_transaction_id")
    val linkedTransactionId: Long? = null,

    @Column("target_account_id")
    val targetAccountId: Long? = null,

    val status: TransactionStatus = TransactionStatus.PENDING,

    @Column("is_reconciled")
    val isReconciled: Boolean = false
) {
    /**
     * Transient property for tags, used to transfer tags between
     * entity and domain without persisting `tags` as a DB column.
     *
     * Since `tags` is @Transient, it won't be persisted to the database
     * and won't be set by R2DBC when fetching `TransactionEntity` rows.
     * Therefore, the mapper is responsible for setting this value during domain-to-entity mapping,
     * and for reading it when mapping entity back to domain.
     */
    @Transient
    var tags: List<String> = emptyList()
}
