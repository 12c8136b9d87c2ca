/*
 * Serves read-only GET endpoints under /api/analytics. Each one turns optional query strings into
 * arguments for AnalyticsService and returns the service result in a 200 response. Every
 * date-ranged endpoint parses ISO yyyy-MM-dd text with LocalDate.parse, and a missing date falls
 * back to a window ending today whose length differs per endpoint. The injected service is the
 * only state the handlers share, and they are suspend functions, so each service call is awaited
 * in a coroutine.
 */
package org.alvolia.homie.analytics

import java.time.LocalDate
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/analytics")
class AnalyticsController(
    private val analyticsService: AnalyticsService
) {

    @GetMapping("/monthly-summary")
    suspend fun getMonthlySummary(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam accountId: Long?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        // A malformed date makes LocalDate.parse throw, and the exception is not caught here. The
        // default start is day 1 of the month eleven months back, so with today in month M the
        // window runs from the start of M-11 through today, which is twelve calendar months.
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().minusMonths(11).withDayOfMonth(1)
        // End defaults to today, and the start/end pair goes to the service as given, with no
        // reordering.
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val summary = analyticsService.getMonthlySummary(start, end, accountId, excludeInternalTransfers)
        return ResponseEntity.ok(summary)
    }

    @GetMapping("/category-breakdown")
    suspend fun getCategoryBreakdown(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam accountId: Long?,
        @RequestParam type: String?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        // Default start is day 1 of the current month, giving month-to-date.
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().withDayOfMonth(1)
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val breakdown = analyticsService.getCategoryBreakdown(start, end, accountId, type, excludeInternalTransfers)
        return ResponseEntity.ok(breakdown)
    }

    @GetMapping("/daily-trend")
    suspend fun getDailyTrend(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam accountId: Long?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        // Going back 29 days means today plus the 29 days before it, which is 30 calendar dates.
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().minusDays(29)
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val trend = analyticsService.getDailyTrend(start, end, accountId, excludeInternalTransfers)
        return ResponseEntity.ok(trend)
    }

    @GetMapping("/account-balances")
    suspend fun getAccountBalances(): ResponseEntity<*> {
        val balances = analyticsService.getAccountBalances()
        return ResponseEntity.ok(balances)
    }

    @GetMapping("/top-expenses")
    suspend fun getTopExpenses(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam limit: Int?,
        @RequestParam accountId: Long?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().withDayOfMonth(1)
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        // A missing limit becomes 10, and any other value, including zero or a negative number,
        // reaches the service unchanged.
        val expenses = analyticsService.getTopExpenses(start, end, limit ?: 10, accountId, excludeInternalTransfers)
        return ResponseEntity.ok(expenses)
    }

    @GetMapping("/spending-by-day-of-week")
    suspend fun getSpendingByDayOfWeek(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam accountId: Long?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        // The default is three months back on the same day-of-month and is not aligned to a month
        // start. minusMonths clamps to the last valid day, so the 31st minus three months can land
        // on the 28th or 29th.
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().minusMonths(3)
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val spending = analyticsService.getSpendingByDayOfWeek(start, end, accountId, excludeInternalTransfers)
        return ResponseEntity.ok(spending)
    }

    @GetMapping("/income-vs-expense-ratio")
    suspend fun getIncomeVsExpenseRatio(
        @RequestParam startDate: String?,
        @RequestParam endDate: String?,
        @RequestParam accountId: Long?,
        @RequestParam(defaultValue = "true") excludeInternalTransfers: Boolean
    ): ResponseEntity<*> {
        // Uses the same twelve-month default as monthly-summary, so both endpoints cover the same
        // months when no dates are sent.
        val start = startDate?.let { LocalDate.parse(it) } ?: LocalDate.now().minusMonths(11).withDayOfMonth(1)
        val end = endDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val ratio = analyticsService.getIncomeVsExpenseRatio(start, end, accountId, excludeInternalTransfers)
        return ResponseEntity.ok(ratio)
    }
}
