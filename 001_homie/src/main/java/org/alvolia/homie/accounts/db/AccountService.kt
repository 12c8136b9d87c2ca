/*
 * Stores accounts through a repository and a mapper, and keeps each account's owners in a separate
 * account_owners join table rather than on the account row. Every read fetches the account rows,
 * then runs one extra owner query per account to fill ownerIds before mapping to the domain type.
 * Create and update run in a transaction: they save the account row first and then write its owner
 * rows. The restore methods skip the repository and insert rows with their given ids through raw
 * SQL, one call for the account and one call per owner link.
 */
package org.alvolia.homie.accounts.db

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.reactive.awaitSingle
import org.alvolia.homie.accounts.Account
import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.accounts.AccountType
import org.alvolia.homie.core.r2dbc.persistence.BaseCRUDService
import org.slf4j.LoggerFactory
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.r2dbc.core.bind
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The updateEntity lambda copies every editable field from the domain object onto the stored
 * entity with copy, which keeps the entity's id. It then assigns ownerIds as a separate step after
 * the copy.
 */
@Service
class AccountService(
    private val repository: AccountRepository,
    override val mapper: AccountMapper,
    private val databaseClient: DatabaseClient
) : BaseCRUDService<Account, AccountEntity, Long>(
    repository = repository,
    mapper = mapper,
    fnId = { it.id },
    // Override updateEntity to include ownerIds (managed separately)
    updateEntity = { entity, domain ->
        entity.copy(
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
        ).also { it.ownerIds = domain.ownerIds }
    }
), AccountPort {

    companion object {
        private val log = LoggerFactory.getLogger(AccountService::class.java)
    }

    /**
     * Populate ownerIds from account_owners table for a single entity
     */
    private suspend fun populateOwnerIds(entity: AccountEntity): AccountEntity {
        // Requires a saved entity, because the !! throws when id is null. Each call is one more
        // query, so reading three accounts costs one account query plus three owner queries.
        entity.ownerIds = repository.findOwnerIdsByAccountId(entity.id!!).toList()
        return entity
    }

    /**
     * Override findAll to include owner IDs
     */
    override suspend fun findAll(): List<Account> {
        // Collects the whole flow into memory, filling owners for each row in turn.
        return repository.findAll()
            .map { populateOwnerIds(it) }
            .map { mapper.toDomain(it) }
            .toList()
    }

    /**
     * Override findById to include owner IDs from join table
     */
    override suspend fun findById(id: Long): Account? {
        // A missing id returns null without running the owner query.
        return repository.findById(id)
            ?.let { populateOwnerIds(it) }
            ?.let { mapper.toDomain(it) }
    }

    /**
     * Override findByType to include owner IDs
     */
    override suspend fun findByType(type: AccountType): Flow<Account> {
        // The flow is lazy, so each owner lookup runs only as the caller collects that element.
        return repository.findByType(type)
            .map { populateOwnerIds(it) }
            .map { mapper.toDomain(it) }
    }

    /**
     * Override findByOwnerId to use join table and include owner IDs
     */
    override suspend fun findByOwnerId(ownerId: Long): Flow<Account> {
        return repository.findByOwnerId(ownerId)
            .map { populateOwnerIds(it) }
            .map { mapper.toDomain(it) }
    }

    /**
     * Update account balance
     */
    override suspend fun updateBalance(accountId: Long, newBalance: BigDecimal): Account? {
        // Changes only the balance and returns null for an unknown id. Owners come back from the
        // join table, not from the input.
        val entity = repository.findById(accountId) ?: return null
        val updated = entity.copy(balance = newBalance)
        val savedEntity = repository.save(updated)

        return savedEntity
            .let { populateOwnerIds(it) }
            .let { mapper.toDomain(it) }
    }

    /**
     * Override create to save account and insert owner relationships
     */
    @Transactional("connectionFactoryTransactionManager")
    override suspend fun create(d: Account): Account {
        // Save the account entity
        val savedEntity = repository.save(mapper.toEntity(d))
        // The saved id is needed as the key for the join rows, so a save that yields no id stops
        // here before any owner row is written.
        val accountId = savedEntity.id
            ?: throw IllegalStateException("Account ID should not be null after save")

        // Insert owner relationships into join table
        d.ownerIds.forEachIndexed { _, ownerId ->
            repository.insertAccountOwner(accountId, ownerId)
        }

        // Return with owner IDs populated
        return savedEntity
            .also { it.ownerIds = d.ownerIds }
            .let { mapper.toDomain(it) }
    }

    /**
     * Override update to handle owner changes
     */
    @Transactional("connectionFactoryTransactionManager")
    override suspend fun update(d: Account): Account? {
        // Returns null for an unknown account before anything is written.
        val existingEntity = repository.findById(fnId(d)) ?: return null

        // Apply updates and save
        val updated = applyUpdate(existingEntity, d)
        val savedEntity = repository.save(updated)
        val accountId = savedEntity.id
            ?: throw IllegalStateException("Account ID should not be null")

        // Delete old ownership and insert new ones
        repository.deleteAccountOwners(accountId)
        // Owners are replaced, not merged. All old rows are deleted, then one row is inserted per
        // listed id, with duplicates inserted as given. An empty list leaves the account with no
        // owners. Because the method is transactional, a failure here also undoes the account
        // save.
        d.ownerIds.forEach { ownerId ->
            repository.insertAccountOwner(accountId, ownerId)
        }

        // Return with owner IDs populated
        return savedEntity
            .also { it.ownerIds = d.ownerIds }
            .let { mapper.toDomain(it) }
    }

    /**
     * Restore account with original ID and all fields
     */
    override suspend fun restoreWithId(account: Account): Account {
        // Writes the row with its given id and stores type as the enum name. It does not write
        // owners; each link needs a separate restoreAccountOwner call.
        val spec = databaseClient.sql("""
            INSERT INTO accounts (
                id, name, account_number, type, currency, balance, initial_balance,
                description, color, icon, is_active, display_order, open_at, closed_at
            ) VALUES (
                :id, :name, :accountNumber, :type, :currency, :balance, :initialBalance,
                :description, :color, :icon, :isActive, :displayOrder, :openAt, :closedAt
            )
        """)
            .bind("id", account.id)
            .bind("name", account.name)
            .bind("accountNumber", account.accountNumber)
            .bind("type", account.type.name)
            .bind("currency", account.currency)
            .bind("balance", account.balance)
            .bind("initialBalance", account.initialBalance)
            .bind("description", account.description)
            .bind("color", account.color)
            .bind("icon", account.icon)
            .bind("isActive", account.isActive)
            .bind("displayOrder", account.displayOrder)
            .bind("openAt", account.openAt)

        // closedAt is optional, so bind it as a typed null when absent
        val specWithClosedAt = if (account.closedAt != null) {
            spec.bind("closedAt", account.closedAt)
        } else {
            spec.bindNull("closedAt", LocalDate::class.java)
        }

        // awaitSingle suspends until the insert finishes, and the row count it returns is dropped.
        specWithClosedAt
            .fetch()
            .rowsUpdated()
            .awaitSingle()

        // Returns the argument unchanged, not a row read back from the database.
        return account
    }

    /**
     * Restore account owner relationship with original IDs
     */
    override suspend fun restoreAccountOwner(accountId: Long, ownerId: Long) {
        // Inserts exactly one link row per call, using the ids exactly as passed.
        databaseClient.sql("""
            INSERT INTO account_owners (account_id, owner_id)
            VALUES (:accountId, :ownerId)
        """)
            .bind("accountId", accountId)
            .bind("ownerId", ownerId)
            .fetch()
            .rowsUpdated()
            .awaitSingle()
    }
}
