package org.alvolia.homie.accounts

import java.math.BigDecimal

import kotlinx.coroutines.flow.Flow

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

/**
 * Port interface for Account persistence operations.
 * This extends both ReadPort and WritePort with Account-specific methods.
 */
interface AccountPort : ReadPort<Account, Long>, WritePort<Account, Long> {
    /**
     * Find accounts by type.
     * @param type The account type to filter by.
     * @return A Flow of matching accounts.
     */
    suspend fun findByType(type: AccountType): Flow<Account>

    /**
     * Find accounts owned by a specific user.
     * @param ownerId The owner ID to filter by.
     * @return A Flow of matching accounts.
     */
    suspend fun findByOwnerId(ownerId: Long): Flow<Account>

    /**
     * Update account balance.
     * @param accountId The account ID.
     * @param newBalance The new balance value.
     * @return The updated account.
     */
    suspend fun updateBalance(accountId: Long, newBalance: BigDecimal): Account?

    /**
     * Restore an account preserving its original ID.
     * @param account The domain model with its original ID.
     * @return The restored account.
     */
    suspend fun restoreWithId(account: Account): Account

    /**
     * Insert a raw owner-account join record verbatim.
     * @param accountId The account ID.
     * @param ownerId The owner ID.
     */
    suspend fun restoreAccountOwner(accountId: Long, ownerId: Long)
}
