/*
 * Reads and writes accounts through coroutine-based Spring Data R2DBC, with hand-written SQL for
 * the account_owners join table. Owner links are kept apart from the entity, so callers load or
 * replace them with the dedicated queries.
 */
package org.alvolia.homie.accounts.db

import kotlinx.coroutines.flow.Flow
import org.alvolia.homie.accounts.AccountType
import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface AccountRepository : CoroutineCrudRepository<AccountEntity, Long> {
    fun findByType(type: AccountType): Flow<AccountEntity>
    
    /**
     * Matches through the join table, so an account appears once per link row for that owner, and
     * the returned entities have empty ownerIds.
     */
    @Query("""
        SELECT a.* FROM accounts a
        JOIN account_owners ao ON a.id = ao.account_id
        WHERE ao.owner_id = :ownerId
    """)
    fun findByOwnerId(ownerId: Long): Flow<AccountEntity>
    
    @Query("SELECT ao.owner_id FROM account_owners ao WHERE ao.account_id = :accountId")
    fun findOwnerIdsByAccountId(accountId: Long): Flow<Long>
    
    /**
     * Adds one owner link and returns the number of rows inserted.
     */
    @Modifying
    @Query("INSERT INTO account_owners (account_id, owner_id) VALUES (:accountId, :ownerId)")
    suspend fun insertAccountOwner(accountId: Long, ownerId: Long): Int
    
    /**
     * Removes every owner link for the account at once, returning 0 when there were none.
     */
    @Modifying
    @Query("DELETE FROM account_owners WHERE account_id = :accountId")
    suspend fun deleteAccountOwners(accountId: Long): Int
}
