/*
 * Checks the analytics, backup and database-wipe endpoints against one fixed data set, built by
 * twoMonths on an emptied database. Because the sequences restart before each test, the ids of the
 * rows twoMonths creates are known in advance, and tests post and compare them as literals.
 * Backups are taken with export and sent back through the upload helpers in ApiTestBase.
 */
package org.alvolia.homie

import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReportsAndBackupApiTest : ApiTestBase() {

    /** Two accounts with an expense in October, an expense and a salary in November, and a transfer. */
    private fun twoMonths() {
        // ledger gives account 1 a balance of 100 and makes Groceries subcategory 1; the owner,
        // bucket and category each get id 1.
        val (everyday, groceries) = ledger(initialBalance = 100)
        // Salary becomes subcategory 2 under category 1.
        val salary = post("/api/subcategories", mapOf("categoryId" to 1, "name" to "Salary"))["id"]
        // Savings becomes account 2, owned by owner 1, with no initial balance given.
        post("/api/accounts", mapOf("name" to "Savings", "type" to "SAVINGS", "ownerIds" to listOf(1)))
        fun tx(amount: Int, type: String, sub: Any?, date: String) =
            post("/api/transactions", mapOf("accountId" to everyday, "amount" to amount, "type" to type, "subcategoryId" to sub, "date" to date, "description" to "$type $date"))
        tx(-30, "EXPENSE", groceries, "2026-10-05")   // a Monday
        tx(-70, "EXPENSE", groceries, "2026-11-06")   // a Friday
        tx(1000, "INCOME", salary, "2026-11-15")
        // Balances afterwards: everyday 100 − 30 − 70 + 1000 − 200 = 800, and savings 200.
        post("/api/transactions/transfer", mapOf("fromAccountId" to everyday, "toAccountId" to 2, "amount" to 200, "date" to "2026-11-20"))
    }

    private fun export(compress: Boolean): ByteArray =
        client.get().uri("/api/backup/export?compress=$compress").exchange()
            .expectStatus().isOk.expectBody(ByteArray::class.java).returnResult().responseBody!!

    @Test
    fun `analytics reports compute from the stored transactions`() {
        twoMonths()
        val range = "startDate=2026-10-01&endDate=2026-11-30"
        val monthly = get("/api/analytics/monthly-summary?$range")
        // One entry per month: an expense of 30, then 70. The totals leave out the transfer:
        // income 1000, expense 100, net 900.
        assertEquals(listOf(30.0, 70.0), monthly.list("data").map { it.num("expense") })
        assertEquals(listOf(1000.0, 100.0, 900.0), listOf(monthly.num("totalIncome"), monthly.num("totalExpense"), monthly.num("totalNet")))

        val breakdown = get("/api/analytics/category-breakdown?$range&type=EXPENSE")
        // 30 + 70 = 100, and only Groceries carries expenses.
        assertEquals(100.0, breakdown.num("total"))
        assertEquals(listOf("Groceries"), breakdown.list("bySubcategory").map { it["subcategoryName"] })

        val daily = get("/api/analytics/daily-trend?startDate=2026-11-05&endDate=2026-11-07").list("data")
        // The running total starts at zero on the start date and does not carry the earlier
        // expense: 0 on the 5th, −70 on the 6th, still −70 on the 7th.
        assertEquals(listOf(0.0, -70.0, -70.0), daily.map { it.num("runningTotal") })

        // These are the 800 and 200 balances worked out in twoMonths, which include the transfer.
        assertEquals(listOf(800.0, 200.0), get("/api/analytics/account-balances").list("accounts").map { it.num("balance") })
        // With limit=1, only the largest expense, 70, is returned.
        assertEquals(listOf(70.0), get("/api/analytics/top-expenses?$range&limit=1").list("expenses").map { it.num("amount") })

        val byDay = get("/api/analytics/spending-by-day-of-week?$range").list("data").associateBy { it["dayName"] }
        assertEquals(listOf(30.0, 70.0, 0.0), listOf("Mon", "Fri", "Sun").map { byDay[it]!!.num("total") })
        // The averages divide each day's total by the number of such days in the range: 30 / 9 =
        // 3.33 and 70 / 9 = 7.78, rounded to two places.
        assertEquals(listOf(3.33, 7.78), listOf("Mon", "Fri").map { byDay[it]!!.num("average") }) // nine Mondays and nine Fridays

        val ratio = get("/api/analytics/income-vs-expense-ratio?$range")
        // Savings rate is (1000 − 100) / 1000 = 90%, and the expense-to-income ratio is 100 / 1000
        // = 10%.
        assertEquals(listOf(90.0, 10.0), listOf(ratio.num("savingsRate"), ratio.num("expenseToIncomeRatio")))
    }

    @Test
    fun `backup export and metadata count what is stored`() {
        twoMonths()
        val counts = get("/api/backup/metadata").obj("counts")
        // Three posted transactions plus the transfer make 5 rows, so the transfer is stored as
        // two transaction rows. There are two subcategories (Groceries and Salary), and each of
        // the two accounts has one owner link.
        assertEquals(listOf(1, 1, 1, 2, 2, 2, 5), listOf("owners", "buckets", "categories", "subcategories", "accounts", "accountOwners", "transactions").map { counts[it] })
        val plain = String(export(compress = false))
        // The compressed export is gzip, and it is unpacked before its text is searched.
        val gzipped = String(GZIPInputStream(export(compress = true).inputStream()).readBytes())
        // The spaces around the colon match the pretty-printed JSON that both exports produce.
        assertTrue(plain.contains("\"transactions\" : 5") && gzipped.contains("\"transactions\" : 5"))
    }

    @Test
    fun `a restored export brings back the same rows and ids, and new ids continue after them`() {
        twoMonths()
        val backup = export(compress = true)
        // Rows are compared by id, account, amount, subcategory and date, so a restore has to keep
        // the original ids, not just the values.
        fun rows() = get("/api/transactions").list("transactions").map { listOf(it["id"], it["accountId"], it["amount"], it["subcategoryId"], it["date"]) }
        val before = rows()

        assertEquals(true, upload("/api/backup/validate", backup)["valid"])
        delete("/api/system/database/wipe")
        assertEquals(0, get("/api/accounts")["count"])

        assertEquals(true, upload("/api/backup/restore", backup)["success"])
        assertEquals(before, rows())
        // The restored balances are the same 800 and 200 as before the wipe.
        assertEquals(listOf(800.0, 200.0), get("/api/accounts").list("accounts").sortedBy { it["id"] as Int }.map { it.num("balance") })
        // The next owner gets id 2, right after the restored owner 1, so the id sequences continue
        // after the restored rows.
        assertEquals(2, post("/api/owners", mapOf("name" to "Bob"))["id"])

        // a backup that validates but fails while inserting leaves the data as it was
        val failing = String(export(compress = false)).replace("\"type\" : \"INCOME\"", "\"type\" : \"GIFT\"").toByteArray()
        assertEquals(true, upload("/api/backup/validate?compress=false", failing)["valid"])
        // The failed restore answers 500 with success false.
        assertEquals(false, upload("/api/backup/restore?compress=false", failing, status = 500)["success"])
        // The rows are unchanged, and Bob, added after the earlier restore, is still there, so
        // nothing from the failed restore was kept.
        assertEquals(before, rows())
        assertEquals(listOf("Ann", "Bob"), get("/api/owners").list("owners").map { it["name"] })
    }

    @Test
    fun `validation reports broken references and files that are not backups`() {
        twoMonths()
        // Every "subcategoryId" : 1 becomes 99, a subcategory that does not exist; both Groceries
        // expenses are affected, and transaction 1 is the first.
        val broken = String(export(compress = false)).replace("\"subcategoryId\" : 1,", "\"subcategoryId\" : 99,").toByteArray()
        val result = upload("/api/backup/validate?compress=false", broken)
        assertEquals(false, result["valid"])
        assertTrue((result["errors"] as List<*>).contains("Transaction 1 references non-existent subcategory 99"), result.toString())

        // Bytes that are not a backup at all are reported as invalid rather than rejected with an
        // error status.
        assertEquals(false, upload("/api/backup/validate?compress=false", "hello".toByteArray())["valid"])
        // The restore uses the default compressed format; it answers 500, and the count of 5
        // afterwards shows the stored data untouched.
        assertEquals(false, upload("/api/backup/restore", "hello".toByteArray(), status = 500)["success"])
        assertEquals(5, get("/api/transactions")["count"])
    }

    @Test
    fun `the database is wiped whole or by entity type with its dependents`() {
        twoMonths()
        val types = get("/api/system/database/entity-types").list("entityTypes").associate { it["key"] to it["dependents"] }
        // The dependents listed for a bucket are the entity types that deleting buckets would also
        // remove.
        assertEquals(listOf("Categories", "Subcategories", "Transactions"), types["BUCKETS"])

        val selective = delete("/api/system/database/wipe-selective", mapOf("entities" to listOf("CATEGORIES")))
        // Deleting categories also removes what depends on them, in the order listed: transactions
        // first, then subcategories, then categories.
        assertEquals(listOf("Transactions", "Subcategories", "Categories"), selective["entitiesDeleted"])
        // Buckets (1) and accounts (2) survive; every transaction is gone, including both rows of
        // the transfer.
        assertEquals(listOf(0, 0, 1, 2), listOf("/api/transactions", "/api/subcategories", "/api/buckets", "/api/accounts").map { get(it)["count"] })
        // The new category gets id 1 again, so the selective wipe also restarts the category id
        // sequence.
        assertEquals(1, post("/api/categories", mapOf("bucketId" to 1, "name" to "Again"))["id"])

        // An unknown entity name answers with success false under the default status 200.
        assertEquals(false, delete("/api/system/database/wipe-selective", mapOf("entities" to listOf("NOPE")))["success"])
        assertEquals(true, delete("/api/system/database/wipe")["success"])
        assertEquals(listOf(0, 0), listOf("/api/owners", "/api/buckets").map { get(it)["count"] })
    }
}
