package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.toList
import org.alvolia.homie.transactions.TransactionPort
import org.springframework.stereotype.Service

@Service
class BalanceReconciliationService(
    private val accountPort: AccountPort,
    private val transactionPort: TransactionPort
) {
    
    /**
     * Reconcile account balance with a known balance at a specific date.
     * This will adjust the initial balance so that calculating from that initial balance
     * with transactions up to (and including) the specified date matches the known balance.
     * 
     * Formula: knownBalance = newInitialBalance + sum(transactions <= asOfDate)
     * Therefore: newInitialBalance = knownBalance - sum(transactions <= asOfDate)
     * 
     * @param request The reconciliation request with accountId, knownBalance, and asOfDate
     * @return ReconcileBalanceResponse with the updated account and reconciliation details
     */
    suspend fun reconcileBalance(request: ReconcileBalanceRequest): ReconcileBalanceResponse {
        // A missing account fails before any transactions are loaded or anything is written.
        val account = accountPort.findById(request.accountId)
            ?: throw IllegalArgumentException("Account not found with id: ${request.accountId}")
        
        // Get all transactions for this account
        val allTransactions = transactionPort.findByAccountId(request.accountId).toList()
        
        // Calculate the sum of transactions up to and including the asOfDate
        val transactionSumToDate = allTransactions
            .filter { it.date <= request.asOfDate }
            .fold(BigDecimal.ZERO) { acc, tx -> acc.add(tx.amount) }
        
        // Calculate the new initial balance
        val newInitialBalance = request.knownBalance.subtract(transactionSumToDate)
        
        // Calculate what the balance would be with all transactions
        val totalTransactionSum = allTransactions
            .fold(BigDecimal.ZERO) { acc, tx -> acc.add(tx.amount) }
        // Equals knownBalance plus the sum of transactions after asOfDate. Example: known 100 on
        // the date, 30 summed up to it, so the initial balance becomes 70; a later transaction of
        // 20 makes the balance 90.
        val newBalance = newInitialBalance.add(totalTransactionSum)
        
        // Initial and current balance are written in one update so they stay consistent with each
        // other; a null result throws instead of returning a partial response.
        val updatedAccount = accountPort.update(
            account.copy(
                initialBalance = newInitialBalance,
                balance = newBalance
            )
        ) ?: throw RuntimeException("Failed to update account")
        
        return ReconcileBalanceResponse(
            accountId = request.accountId,
            asOfDate = request.asOfDate,
            knownBalance = request.knownBalance,
            previousInitialBalance = account.initialBalance,
            newInitialBalance = newInitialBalance,
            transactionSumToDate = transactionSumToDate,
            previousBalance = account.balance,
            newBalance = newBalance,
            account = updatedAccount
        )
    }
    
    /**
     * Recalculate the account balance from the initial balance plus all transactions.
     * The result is stored through AccountPort.updateBalance.
     * 
     * Formula: newBalance = initialBalance + sum(all transactions)
     * 
     * @param accountId The ID of the account to recalculate
     * @return RecalculateBalanceResponse with the before/after balances
     */
    suspend fun recalculateBalance(accountId: Long): RecalculateBalanceResponse {
        // Only the current balance changes here; initialBalance is left as stored.
        val account = accountPort.findById(accountId)
            ?: throw IllegalArgumentException("Account not found with id: $accountId")
        
        // Get all transactions for this account
        val transactions = transactionPort.findByAccountId(accountId).toList()
        
        // Calculate sum of all transactions
        val transactionSum = transactions
            .fold(BigDecimal.ZERO) { acc, tx -> acc.add(tx.amount) }
        
        // The new balance = initial balance + sum of all transactions
        val newBalance = account.initialBalance.add(transactionSum)
        
        // Persist the new balance
        val updatedAccount = accountPort.updateBalance(accountId, newBalance)
            ?: throw RuntimeException("Failed to update account balance")
        
        return RecalculateBalanceResponse(
            accountId = accountId,
            previousBalance = account.balance,
            newBalance = newBalance,
            transactionSum = transactionSum,
            account = updatedAccount
        )
    }
    
    /**
     * Recalculate balances for all active accounts.
     * 
     * @return RecalculateAllBalancesResponse with the number of accounts and each recalculation result
     */
    suspend fun recalculateAllBalances(): RecalculateAllBalancesResponse {
        // Inactive accounts are skipped and not counted in accountsUpdated; the filter runs in
        // memory after loading every account.
        val accounts = accountPort.findAll().toList().filter { it.isActive }
        // Runs one account at a time; an exception stops the loop, but accounts already processed
        // keep their persisted balances.
        val results = accounts.map { account ->
            recalculateBalance(account.id)
        }
        
        return RecalculateAllBalancesResponse(
            accountsUpdated = results.size,
            results = results
        )
    }
    
    /**
     * Get balance snapshot - calculate what the balance should be at a specific date
     * 
     * @param accountId The ID of the account
     * @param asOfDate The date to calculate balance for
     * @return Map with balance details at that date
     */
    suspend fun previewBalanceAtDate(accountId: Long, asOfDate: LocalDate): Map<String, Any?> {
        val account = accountPort.findById(accountId)
            ?: throw IllegalArgumentException("Account not found with id: $accountId")
        
        val allTransactions = transactionPort.findByAccountId(accountId).toList()
        
        val transactionSumToDate = allTransactions
            .filter { it.date <= asOfDate }
            .fold(BigDecimal.ZERO) { acc, tx -> acc.add(tx.amount) }
        
        // Uses the stored initial balance; with no transactions up to the date this equals
        // initialBalance.
        val balanceAtDate = account.initialBalance.add(transactionSumToDate)
        
        // Strictly after asOfDate, so each transaction falls into exactly one group and those
        // dated on asOfDate count as "to date".
        val transactionsAfterDate = allTransactions.filter { it.date > asOfDate }
        val transactionSumAfterDate = transactionsAfterDate
            .fold(BigDecimal.ZERO) { acc, tx -> acc.add(tx.amount) }
        
        // currentBalance is the stored value, not recomputed here, so it can differ from
        // initialBalance plus both sums until a recalculation runs.
        return mapOf(
            "accountId" to accountId,
            "accountName" to account.name,
            "asOfDate" to asOfDate.toString(),
            "initialBalance" to account.initialBalance,
            "transactionSumToDate" to transactionSumToDate,
            "calculatedBalanceAtDate" to balanceAtDate,
            "transactionCountToDate" to allTransactions.count { it.date <= asOfDate },
            "transactionSumAfterDate" to transactionSumAfterDate,
            "transactionCountAfterDate" to transactionsAfterDate.size,
            "currentBalance" to account.balance
        )
    }
}
