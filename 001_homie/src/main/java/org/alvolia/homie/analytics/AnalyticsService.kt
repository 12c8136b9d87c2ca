/*
 * Builds read-only spending reports from stored transactions: monthly summaries, category and
 * subcategory breakdowns, daily trends with running totals, account balances, the largest
 * expenses, spending by weekday, and income-to-expense ratios. Each date-range report loads one
 * account's or all accounts' transactions for the range, optionally drops those whose subcategory
 * name marks an internal transfer, then aggregates in memory with BigDecimal. Income is summed as
 * stored, while expenses are summed as absolute values. Money is rounded to two decimals and
 * percentages to one. Subcategories, categories and accounts are fully reloaded on each call and
 * joined by id, so nothing is cached between calls.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.flow.toList

import org.alvolia.homie.accounts.AccountPort
import org.alvolia.homie.categories.CategoryPort
import org.alvolia.homie.subcategories.Subcategory
import org.alvolia.homie.subcategories.SubcategoryPort
import org.alvolia.homie.transactions.Transaction
import org.alvolia.homie.transactions.TransactionPort
import org.alvolia.homie.transactions.TransactionType
import org.springframework.stereotype.Service

/**
 * Stateless apart from its injected ports and the fixed marker list, so concurrent calls do not
 * interfere.
 */
@Service
class AnalyticsService(
    private val transactionPort: TransactionPort,
    private val accountPort: AccountPort,
    private val categoryPort: CategoryPort,
    private val subcategoryPort: SubcategoryPort,
) {
    // Subcategory name markers of internal transfers (case-sensitive match)
    private val internalTransferPatterns = listOf("↔", "→")

    /**
     * Check if a transaction is an internal transfer that should be excluded from analytics.
     * This matches subcategories whose name contains ↔ or →.
     */
    private suspend fun isInternalTransferCategory(subcategoryId: Long?, subcategories: Map<Long, Subcategory>): Boolean {
        // Transactions without a subcategory can never be internal transfers and are always kept.
        if (subcategoryId == null) return false
        // An id missing from the lookup map counts as a normal transaction, not a transfer.
        val subcategory = subcategories[subcategoryId] ?: return false
        // A single marker anywhere in the name is enough, e.g. a subcategory named with "→"
        // between two account names matches.
        return internalTransferPatterns.any { pattern ->
            subcategory.name.contains(pattern)
        }
    }

    /**
     * Filter out internal transfer transactions from a list.
     */
    private suspend fun filterOutInternalTransfers(
        transactions: List<Transaction>,
        excludeInternalTransfers: Boolean
    ): List<Transaction> {
        // When exclusion is off, the input list is returned unchanged and no subcategory lookup is
        // made.
        if (!excludeInternalTransfers) return transactions

        // All subcategories are loaded once per call, so each transaction is checked against the
        // map rather than triggering a lookup of its own.
        val subcategories = subcategoryPort.findAll().toList().associateBy { it.id }
        return transactions.filter { tx ->
            !isInternalTransferCategory(tx.subcategoryId, subcategories)
        }
    }
    /**
     * Returns one row per calendar month touched by the range, even a partly covered one; e.g. 15
     * Jan to 3 Mar yields Jan, Feb and Mar rows.
     */
    suspend fun getMonthlySummary(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: Long?,
        excludeInternalTransfers: Boolean = true
    ): MonthlySummaryResponse {
        // A null accountId means every account is included; the same branch is repeated in each
        // date-range report.
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        // This step runs before the type filter below, so an INCOME or EXPENSE transaction in a
        // transfer subcategory is also removed.
        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        // TRANSFER-typed transactions are skipped here, and any other type besides INCOME and
        // EXPENSE adds to neither sum.
        val monthly = transactions
            .filter { tx -> tx.type != TransactionType.TRANSFER }
            .groupBy { tx -> YearMonth.from(tx.date) }
            .map { (yearMonth, txs) ->
                val income = txs.filter { tx -> tx.type == TransactionType.INCOME }
                    .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount }
                // Expenses are made positive with abs(), so a stored -12.50 and a stored 12.50
                // both add 12.50.
                val expense = txs.filter { tx -> tx.type == TransactionType.EXPENSE }
                    .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }

                // Net is computed from the unrounded sums and rounded only once at the end.
                MonthlyData(
                    month = yearMonth.toString(),
                    monthName = yearMonth.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                    year = yearMonth.year,
                    income = income.setScale(2, RoundingMode.HALF_UP),
                    expense = expense.setScale(2, RoundingMode.HALF_UP),
                    net = (income - expense).setScale(2, RoundingMode.HALF_UP)
                )
            }
            .sortedBy { it.month }

        // Generate all months within the date range
        val startYearMonth = YearMonth.from(startDate)
        // The final output order comes from allMonths, not from the sortedBy above; if startDate
        // is after endDate, allMonths and the result data are empty.
        val endYearMonth = YearMonth.from(endDate)
        val allMonths = generateSequence(startYearMonth) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(endYearMonth) }
            .toList()

        // Create a map of existing data
        val existingDataMap = monthly.associateBy { it.month }

        // Fill all months with data, using zeros for missing months
        val filledData = allMonths.map { yearMonth ->
            existingDataMap[yearMonth.toString()] ?: MonthlyData(
                month = yearMonth.toString(),
                monthName = yearMonth.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                year = yearMonth.year,
                income = BigDecimal.ZERO,
                expense = BigDecimal.ZERO,
                net = BigDecimal.ZERO
            )
        }

        // Totals add the per-month values already rounded to two decimals; zero-filled months add
        // nothing.
        val totalIncome = filledData.fold(BigDecimal.ZERO) { acc, m -> acc + m.income }
        val totalExpense = filledData.fold(BigDecimal.ZERO) { acc, m -> acc + m.expense }

        // Averages divide by every month in the range, including empty ones; e.g. 300.00 income
        // over 3 months, one of them empty, gives 100.00. The quotient keeps the dividend's scale
        // before the final two-decimal rounding.
        val avgIncome = if (filledData.isNotEmpty()) totalIncome.divide(filledData.size.toBigDecimal(), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_UP) else BigDecimal.ZERO
        val avgExpense = if (filledData.isNotEmpty()) totalExpense.divide(filledData.size.toBigDecimal(), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_UP) else BigDecimal.ZERO

        // Totals are rounded again so that an empty range still yields values with two decimals.
        return MonthlySummaryResponse(
            data = filledData,
            totalIncome = totalIncome.setScale(2, RoundingMode.HALF_UP),
            totalExpense = totalExpense.setScale(2, RoundingMode.HALF_UP),
            totalNet = (totalIncome - totalExpense).setScale(2, RoundingMode.HALF_UP),
            averageIncome = avgIncome,
            averageExpense = avgExpense
        )
    }

    /**
     * Breaks down one transaction type, EXPENSE by default, first by category and then by
     * subcategory; amounts are absolute values in both lists.
     */
    suspend fun getCategoryBreakdown(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: Long?,
        transactionType: String?,
        excludeInternalTransfers: Boolean = true
    ): CategoryBreakdownResponse {
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        // The type string is upper-cased before lookup, so "income" works. A value naming no
        // TransactionType makes valueOf throw IllegalArgumentException.
        val type = transactionType?.let { TransactionType.valueOf(it.uppercase()) } ?: TransactionType.EXPENSE
        // Transactions without a subcategory cannot be placed in any group and are left out of
        // both lists and the total.
        val filteredTransactions = transactions.filter { tx -> tx.type == type && tx.subcategoryId != null }

        // Get all categories and subcategories
        val subcategories = subcategoryPort.findAll().toList().associateBy { it.id }
        // The category map is keyed by id so each subcategory's categoryId can be resolved in one
        // lookup.
        val categories = categoryPort.findAll().toList().associateBy { it.id }

        // The shared denominator for both percentage lists, summed from absolute amounts before
        // any rounding.
        val total = filteredTransactions.fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }

        // Build category breakdown
        val byCategory = filteredTransactions
            .mapNotNull { tx -> tx.subcategoryId?.let { subcategories[it] }?.let { subcat -> subcat.categoryId to tx } }
            .groupBy({ it.first }, { it.second.amount.abs() })
            .map { (categoryId, amounts) ->
                val category = categories[categoryId]
                // A transaction whose subcategory id is missing from the map is dropped by
                // mapNotNull above, though it still counts in total and in bySubcategory, so
                // category percentages can add up to less than 100.
                val totalAmount = amounts.fold(BigDecimal.ZERO) { acc, amt -> acc + amt }
                // A subcategory pointing at a category id that is not in the map is still listed,
                // under the name "Unknown".
                val categoryName = category?.name ?: "Unknown"
                val categoryColor = category?.color ?: "#808080"
                val totalAmountRounded = totalAmount.setScale(2, RoundingMode.HALF_UP)

                CategoryData(
                    categoryId = categoryId,
                    categoryName = categoryName,
                    color = categoryColor,
                    amount = totalAmountRounded,
                    percentage = if (total > BigDecimal.ZERO) {
                        // Share of total in percent, e.g. 25.00 of 75.00 gives 2500.00 / 75.00 =
                        // 33.33, which is then rounded to 33.3.
                        totalAmount.multiply(BigDecimal(100)).divide(total, RoundingMode.HALF_EVEN).setScale(1, RoundingMode.HALF_UP).toDouble()
                    } else 0.0,
                    transactionCount = amounts.size
                )
            }
            .sortedByDescending { it.amount }

        // Build subcategory breakdown
        val bySubcategory = filteredTransactions
            .groupBy { tx -> tx.subcategoryId!! }
            .map { (subcategoryId, txs) ->
                val subcategory = subcategories[subcategoryId]
                // The category is only needed for its name and as a colour fallback; a missing
                // subcategory leaves both null.
                val category = subcategory?.let { categories[it.categoryId] }
                val totalAmount = txs.fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }
                val subcategoryName = subcategory?.name ?: "Unknown"
                val categoryName = category?.name ?: "Unknown"
                // Colour precedence: subcategory colour, then category colour, then the fixed
                // default.
                val color = subcategory?.color ?: category?.color ?: "#808080"
                val totalAmountRounded = totalAmount.setScale(2, RoundingMode.HALF_UP)

                SubcategoryData(
                    subcategoryId = subcategoryId,
                    subcategoryName = subcategoryName,
                    categoryName = categoryName,
                    color = color,
                    amount = totalAmountRounded,
                    percentage = if (total > BigDecimal.ZERO) {
                        // Same percentage rule as the category list, with the same denominator.
                        totalAmount.multiply(BigDecimal(100)).divide(total, RoundingMode.HALF_EVEN).setScale(1, RoundingMode.HALF_UP).toDouble()
                    } else 0.0,
                    transactionCount = txs.size
                )
            }
            .sortedByDescending { it.amount }

        // The type echoed back is the resolved enum name, so a null request returns "EXPENSE".
        return CategoryBreakdownResponse(
            type = type.name,
            total = total.setScale(2, RoundingMode.HALF_UP),
            byCategory = byCategory,
            bySubcategory = bySubcategory
        )
    }

    /**
     * Returns one row for every date in the range, in date order, each carrying the cumulative net
     * up to that day.
     */
    suspend fun getDailyTrend(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: Long?,
        excludeInternalTransfers: Boolean = true
    ): DailyTrendResponse {
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        // Grouping by the exact date means rows exist only for days that have at least one
        // non-transfer transaction; the gaps are filled below.
        val dailyData = transactions
            .filter { tx -> tx.type != TransactionType.TRANSFER }
            .groupBy { tx -> tx.date }
            .map { (date, txs) ->
                val income = txs.filter { tx -> tx.type == TransactionType.INCOME }
                    .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount }
                val expense = txs.filter { tx -> tx.type == TransactionType.EXPENSE }
                    .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }

                DailyData(
                    date = date.toString(),
                    dayOfWeek = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                    income = income.setScale(2, RoundingMode.HALF_UP),
                    expense = expense.setScale(2, RoundingMode.HALF_UP),
                    net = (income - expense).setScale(2, RoundingMode.HALF_UP),
                    transactionCount = txs.size
                )
            }

        // Generate all dates across the requested range
        val allDays = generateSequence(startDate) { it.plusDays(1) }
            .takeWhile { !it.isAfter(endDate) }
            .toList()

        // Create a map of existing data
        val existingDataMap = dailyData.associateBy { it.date }

        // Fill all days with data, using zeros for missing dates
        val filledData = allDays.map { date ->
            existingDataMap[date.toString()] ?: DailyData(
                date = date.toString(),
                dayOfWeek = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                income = BigDecimal.ZERO,
                expense = BigDecimal.ZERO,
                net = BigDecimal.ZERO,
                transactionCount = 0
            )
        }

        // Calculate running totals
        var runningTotal = BigDecimal.ZERO
        // The running total starts at zero at startDate and is not an account balance; nets of
        // 10.00, 0 and -4.50 give 10.00, 10.00 and 5.50.
        val dataWithRunning = filledData.map { day ->
            runningTotal += day.net
            day.copy(runningTotal = runningTotal.setScale(2, RoundingMode.HALF_UP))
        }

        // The totals use filledData, whose values are already rounded per day.
        val totalIncome = filledData.fold(BigDecimal.ZERO) { acc, day -> acc + day.income }.setScale(2, RoundingMode.HALF_UP)
        val totalExpense = filledData.fold(BigDecimal.ZERO) { acc, day -> acc + day.expense }.setScale(2, RoundingMode.HALF_UP)

        return DailyTrendResponse(
            data = dataWithRunning,
            totalIncome = totalIncome,
            totalExpense = totalExpense
        )
    }

    /**
     * Lists only active accounts, ordered by displayOrder; inactive accounts are left out of the
     * total too.
     */
    suspend fun getAccountBalances(): AccountBalancesResponse {
        val accounts = accountPort.findAll().toList()
            .filter { it.isActive }
            .sortedBy { it.displayOrder }

        // The account's stored balance is reported as is; nothing here is derived from
        // transactions.
        val balances = accounts.map { account ->
            AccountBalance(
                accountId = account.id,
                accountName = account.name,
                type = account.type.name,
                balance = account.balance.setScale(2, RoundingMode.HALF_UP),
                currency = account.currency,
                color = account.color ?: "#3b82f6"
            )
        }

        // Sums the two-decimal balances of the listed accounts.
        val totalBalance = balances.fold(BigDecimal.ZERO) { acc, b -> acc + b.balance }.setScale(2, RoundingMode.HALF_UP)

        return AccountBalancesResponse(
            accounts = balances,
            totalBalance = totalBalance
        )
    }

    /**
     * Returns the limit largest expenses by absolute amount; a limit of 0 gives an empty list.
     */
    suspend fun getTopExpenses(
        startDate: LocalDate,
        endDate: LocalDate,
        limit: Int,
        accountId: Long?,
        excludeInternalTransfers: Boolean = true
    ): TopExpensesResponse {
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        // Sorting uses absolute values, so -200 ranks above 150; sortedByDescending is stable, so
        // equal amounts keep the repository's order.
        val topExpenses = transactions
            .filter { tx -> tx.type == TransactionType.EXPENSE }
            .sortedByDescending { tx -> tx.amount.abs() }
            .take(limit)

        // Get subcategory and account names
        val subcategories = subcategoryPort.findAll().toList().associateBy { it.id }
        // All accounts are loaded, including inactive ones, so expenses on inactive accounts still
        // show their account name.
        val accounts = accountPort.findAll().toList().associateBy { it.id }

        val expenses = topExpenses.map { tx ->
            val subcategory = tx.subcategoryId?.let { subcategories[it] }
            // A subcategory name stays null when it is missing, while a missing account becomes
            // "Unknown".
            val account = accounts[tx.accountId]

            TopExpense(
                transactionId = tx.id,
                description = tx.description ?: "No description",
                amount = tx.amount.abs().setScale(2, RoundingMode.HALF_UP),
                date = tx.date.toString(),
                subcategoryName = subcategory?.name,
                accountName = account?.name ?: "Unknown"
            )
        }

        return TopExpensesResponse(expenses = expenses)
    }

    /**
     * Returns exactly seven rows, Monday to Sunday, with total expense per weekday and the average
     * per occurrence of that weekday in the range.
     */
    suspend fun getSpendingByDayOfWeek(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: Long?,
        excludeInternalTransfers: Boolean = true
    ): SpendingByDayOfWeekResponse {
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

        // Only EXPENSE transactions count here; their absolute amounts are summed per ISO day
        // number.
        val byDayOfWeek = transactions
            .filter { tx -> tx.type == TransactionType.EXPENSE }
            .groupBy { tx -> tx.date.dayOfWeek.value } // 1 = Monday, 7 = Sunday
            .mapValues { (_, txs) ->
                txs.fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }
            }

        // How many times each weekday falls within the range
        val occurrencesByDay = generateSequence(startDate) { it.plusDays(1) }.takeWhile { !it.isAfter(endDate) }
            .groupingBy { it.dayOfWeek.value }.eachCount()

        // Fill all 7 days
        val data = (1..7).map { dayNum ->
            val total = byDayOfWeek[dayNum] ?: BigDecimal.ZERO
            // Zero occurrences happen only for a range shorter than a week or an empty range; the
            // average then falls back to the total.
            val occurrences = occurrencesByDay[dayNum] ?: 0
            // Average example: 90.00 spent on Mondays in a range containing 4 Mondays gives 90.00
            // / 4 = 22.50, divided straight to two decimals.
            DayOfWeekData(
                dayNumber = dayNum,
                dayName = dayNames[dayNum - 1],
                total = total.setScale(2, RoundingMode.HALF_UP),
                average = if (occurrences > 0) total.divide(BigDecimal(occurrences), 2, RoundingMode.HALF_UP) else total.setScale(2, RoundingMode.HALF_UP)
            )
        }

        return SpendingByDayOfWeekResponse(data = data)
    }

    /**
     * Compares total income with total expense over the range and gives both as percentages of
     * income.
     */
    suspend fun getIncomeVsExpenseRatio(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: Long?,
        excludeInternalTransfers: Boolean = true
    ): IncomeVsExpenseRatioResponse {
        val allTransactions = if (accountId != null) {
            transactionPort.findByAccountAndDateRange(accountId, startDate, endDate).toList()
        } else {
            transactionPort.findByDateRange(startDate, endDate).toList()
        }

        val transactions = filterOutInternalTransfers(allTransactions, excludeInternalTransfers)

        // Income is summed with its stored sign, unlike expenses, which use absolute values.
        val totalIncome = transactions
            .filter { tx -> tx.type == TransactionType.INCOME }
            .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount }

        val totalExpense = transactions
            .filter { tx -> tx.type == TransactionType.EXPENSE }
            .fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount.abs() }

        // Savings rate is (income - expense) / income * 100, e.g. 2000.00 income and 1500.00
        // expense give 25.0; it turns negative when expense exceeds income.
        val savingsRate = if (totalIncome > BigDecimal.ZERO) {
            ((totalIncome - totalExpense).multiply(BigDecimal(100)).divide(totalIncome, RoundingMode.HALF_EVEN).setScale(1, RoundingMode.HALF_UP)).toDouble()
        } else 0.0

        // With the same figures the expense ratio is 75.0; when income is zero or negative, both
        // ratios are reported as 0.0 instead of dividing.
        val expenseRatio = if (totalIncome > BigDecimal.ZERO) {
            (totalExpense.multiply(BigDecimal(100)).divide(totalIncome, RoundingMode.HALF_EVEN).setScale(1, RoundingMode.HALF_UP)).toDouble()
        } else 0.0

        return IncomeVsExpenseRatioResponse(
            totalIncome = totalIncome.setScale(2, RoundingMode.HALF_UP),
            totalExpense = totalExpense.setScale(2, RoundingMode.HALF_UP),
            net = (totalIncome - totalExpense).setScale(2, RoundingMode.HALF_UP),
            savingsRate = savingsRate,
            expenseToIncomeRatio = expenseRatio
        )
    }
}
