/*
 * Declares Spring beans that each build a named sync rule, which watches for a Transaction action
 * to complete and then invokes Account updateBalance with a freshly computed balance. The trigger
 * binds the completed action under the label "tx". Each invoke block reads account ids from that
 * binding through scope.out and passes them to calculateAccountBalance. That helper rebuilds the
 * balance from the stored account and all of its transactions.
 */
package org.alvolia.homie.syncs

import java.math.BigDecimal
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.accounts.UpdateBalanceRequest
import org.alvolia.homie.core.structural.isSuccess
import org.alvolia.homie.core.structural.sync
import org.alvolia.homie.transactions.TransactionPort
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Finance Domain Syncs — Kotlin DSL
 *
 * Senkronizasyon kuralları burada kodla yazılır.
 */
@Configuration
class FinanceSyncs(
    private val accountPort: AccountPort,
    private val transactionPort: TransactionPort
) {
    /**
     * Sync: Transaction Created -> Update Account Balance
     */
    @Bean
    fun transactionCreatedRecalculateBalance() = sync("TransactionCreated_RecalculateBalance") {

        // Only completions that satisfy isSuccess fire this rule, and "tx" is the label the invoke
        // block uses to read their output.
        whenCompletion("Transaction", "create", "tx") { it.isSuccess() }

        thenInvoke("Account", "updateBalance") { _, scope ->
            val accountId = scope.out("tx", "accountId") as Long
            // The balance is rebuilt from stored data rather than adjusted by this transaction's
            // amount.
            val newBalance = calculateAccountBalance(accountId)
            mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
        }
    }

    /**
     * Sync: Transfer Created -> Update Balances of BOTH accounts
     */
    @Bean
    fun transferCreatedRecalculateBalances() = sync("TransferCreated_RecalculateBalances") {

        // One transfer completion drives the two invoke blocks below, and both read the same "tx"
        // binding, one per account.
        whenCompletion("Transaction", "createTransfer", "tx") { it.isSuccess() }

        // From account balance recalculation
        thenInvoke("Account", "updateBalance") { _, scope ->
            val accountId = scope.out("tx", "fromAccountId") as Long
            val newBalance = calculateAccountBalance(accountId)
            mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
        }

        // To account balance recalculation
        thenInvoke("Account", "updateBalance") { _, scope ->
            val accountId = scope.out("tx", "toAccountId") as Long
            // Each side is recomputed on its own from stored data, so the destination account gets
            // the same full recalculation as the source.
            val newBalance = calculateAccountBalance(accountId)
            mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
        }
    }

    /**
     * Sync: Transaction Updated -> Update Account Balance
     */
    @Bean
    fun transactionUpdatedRecalculateBalance() = sync("TransactionUpdated_RecalculateBalance") {

        whenCompletion("Transaction", "update", "tx") { it.isSuccess() }

        thenInvoke("Account", "updateBalance") { _, scope ->
            val accountId = scope.out("tx", "accountId") as Long
            val newBalance = calculateAccountBalance(accountId)
            mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
        }
    }

    /**
     * Sync: Transaction Deleted -> Update Account Balance
     */
    @Bean
    fun transactionDeletedRecalculateBalance() = sync("TransactionDeleted_RecalculateBalance") {

        // Unlike the other rules, this trigger has no success predicate.
        whenCompletion("Transaction", "delete", "tx")

        thenInvoke("Account", "updateBalance") { _, scope ->
            val accountId = scope.out("tx", "accountId") as? Long
            // The as? cast gives null when the output is missing or not a Long, and the request
            // then carries account id 0 and a zero balance.
            if (accountId == null) {
                mapOf("request" to UpdateBalanceRequest(0L, BigDecimal.ZERO))
            } else {
                val newBalance = calculateAccountBalance(accountId)
                mapOf("request" to UpdateBalanceRequest(accountId, newBalance))
            }
        }
    }

    /**
     * Hesapların bakiyesini anlık hesaplar
     */
    private suspend fun calculateAccountBalance(accountId: Long): BigDecimal {
        // An account that cannot be found yields zero instead of an error.
        val account = accountPort.findById(accountId) ?: return BigDecimal.ZERO
        val transactions = transactionPort.findByAccountId(accountId).toList()
        val transactionSum = transactions.sumOf { it.amount }
        // For example, an initial balance of 100.00 with amounts 25.00 and -40.00 gives 85.00.
        return account.initialBalance + transactionSum
    }
}
