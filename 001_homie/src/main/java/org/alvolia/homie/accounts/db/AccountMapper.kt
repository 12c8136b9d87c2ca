/*
 * Converts between the Account domain object and the AccountEntity row in both directions, so
 * Spring Data works only with entities. Id 0 and a null id stand for the same unsaved state, and
 * the owner list is carried across even though it is never written to the accounts table.
 */
package org.alvolia.homie.accounts.db

import org.alvolia.homie.accounts.Account
import org.alvolia.homie.core.r2dbc.persistence.Mapper
import org.springframework.stereotype.Component

@Component
class AccountMapper : Mapper<Account, AccountEntity> {
    override fun toEntity(domain: Account): AccountEntity {
        // A domain id of 0 becomes a null id, which Spring Data reads as a new row and inserts
        // rather than updates.
        val entity = AccountEntity(
            id = if (domain.id == 0L) null else domain.id,
            name = domain.name,
            accountNumber = domain.accountNumber,
            type = domain.type,
            currency = domain.currency,
            balance = domain.balance,
            initialBalance = domain.initialBalance,
            description = domain.description,
            color = domain.color,
            icon = domain.icon,
            isActive = domain.isActive,
            displayOrder = domain.displayOrder,
            openAt = domain.openAt,
            closedAt = domain.closedAt
        )
        // ownerIds is a transient var outside the constructor, so it must be set after
        // construction and is ignored when the entity is saved.
        entity.ownerIds = domain.ownerIds
        return entity
    }

    /**
     * A null entity id maps back to 0. ownerIds is only what the entity holds, an empty list
     * unless it was filled from the join table first.
     */
    override fun toDomain(entity: AccountEntity): Account = Account(
        id = entity.id ?: 0L,
        name = entity.name,
        accountNumber = entity.accountNumber,
        type = entity.type,
        currency = entity.currency,
        balance = entity.balance,
        initialBalance = entity.initialBalance,
        description = entity.description,
        color = entity.color,
        icon = entity.icon,
        isActive = entity.isActive,
        displayOrder = entity.displayOrder,
        ownerIds = entity.ownerIds,
        openAt = entity.openAt,
        closedAt = entity.closedAt
    )
}
