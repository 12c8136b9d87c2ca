/*
 * Converts a Transaction to a TransactionEntity row and back; the two methods mirror each other
 * field by field. A domain id of 0 becomes a null entity id, and a null entity id reads back as 0.
 * Tags pass through the entity's transient tags property, which is assigned after construction
 * because it is not a constructor parameter.
 */
package org.alvolia.homie.transactions.db

import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.alvolia.homie.transactions.Transaction
import org.springframework.stereotype.Component

@Component
class TransactionMapper : Mapper<Transaction, TransactionEntity> {

    /**
     * Example: a Transaction with id 0 yields an entity with id null, while id 42 stays 42.
     */
    override fun toEntity(domain: Transaction) =
        TransactionEntity(
            id = if (domain.id == 0L) null else domain.id,
            accountId = domain.accountId,
            amount = domain.amount,
            type = domain.type,
            subcategoryId = domain.subcategoryId,
            date = domain.date,
            description = domain.description,
            notes = domain.notes,
            linkedTransactionId = domain.linkedTransactionId,
            targetAccountId = domain.targetAccountId,
            status = domain.status,
            isReconciled = domain.isReconciled
        ).apply { tags = domain.tags }

    /**
     * Tags are read from the transient field, so they are empty unless the caller assigned them
     * after loading.
     */
    override fun toDomain(entity: TransactionEntity) =
        Transaction(
            id = entity.id ?: 0,
            accountId = entity.accountId,
            amount = entity.amount,
            type = entity.type,
            subcategoryId = entity.subcategoryId,
            date = entity.date,
            description = entity.description,
            notes = entity.notes,
            tags = entity.tags,
            linkedTransactionId = entity.linkedTransactionId,
            targetAccountId = entity.targetAccountId,
            status = entity.status,
            isReconciled = entity.isReconciled
        )
}
