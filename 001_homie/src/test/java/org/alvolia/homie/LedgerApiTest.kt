package org.alvolia.homie

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.alvolia.homie.core.r2dbc.structural.db.EventRecordService
import org.alvolia.homie.core.structural.ActionStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class LedgerApiTest : ApiTestBase() {

    @Autowired
    lateinit var eventRecords: EventRecordService

    private fun balance(accountId: Long) = get("/api/accounts/$accountId").obj("account").num("balance")

    @Test
    fun `owners are created, updated, listed, read and deleted`() {
        post("/api/owners", mapOf("name" to "Ann", "color" to "#fff"))
        // The PUT sends no color, and the read below still shows "#fff": fields left out keep
        // their values.
        assertEquals("Anna", put("/api/owners/1", mapOf("id" to 1, "name" to "Anna")).obj("owner")["name"])
        assertEquals("#fff", get("/api/owners/1").obj("owner")["color"])
        assertEquals(1, get("/api/owners")["count"])
        delete("/api/owners/1")
        get("/api/owners/1", status = 404)
        // An unknown id on update answers 400 with errorCode NOT_FOUND, while reading a deleted id
        // answers 404.
        assertEquals("NOT_FOUND", put("/api/owners/9", mapOf("id" to 9, "name" to "x"), status = 400)["errorCode"])
    }

    @Test
    fun `buckets are created, updated, listed, read and deleted`() {
        post("/api/buckets", mapOf("name" to "Living"))
        // Only the description is sent, so the name "Living" is kept.
        put("/api/buckets/1", mapOf("id" to 1, "description" to "Monthly"))
        val bucket = get("/api/buckets/1").obj("bucket")
        assertEquals(listOf("Living", "Monthly"), listOf(bucket["name"], bucket["description"]))
        assertEquals(1, get("/api/buckets")["count"])
        delete("/api/buckets/1")
        get("/api/buckets/1", status = 404)
    }

    @Test
    fun `categories belong to buckets and are listed by bucket`() {
        post("/api/buckets", mapOf("name" to "Living"))
        post("/api/buckets", mapOf("name" to "Fun"))
        post("/api/categories", mapOf("bucketId" to 1, "name" to "Food"))
        post("/api/categories", mapOf("bucketId" to 2, "name" to "Travel"))
        put("/api/categories/1", mapOf("id" to 1, "name" to "Food & drink"))
        assertEquals(listOf("Food & drink"), get("/api/categories?bucketId=1").list("categories").map { it["name"] })
        assertEquals(2, get("/api/categories")["count"])
        assertEquals("Travel", get("/api/categories/2").obj("category")["name"])
        // a category that still has subcategories is not deleted
        post("/api/subcategories", mapOf("categoryId" to 2, "name" to "Flights"))
        assertEquals("FAILED", delete("/api/categories/2", status = 400)["status"])
        delete("/api/categories/1")
        // Only category 2 survives, since its delete was refused.
        assertEquals(1, get("/api/categories")["count"])
        // a category of an unknown bucket is refused
        post("/api/categories", mapOf("bucketId" to 99, "name" to "Ghost"), status = 400)
    }

    @Test
    fun `subcategories belong to categories and are listed by category`() {
        // ledger() makes bucket, category and subcategory 1, so the ones created next get id 2.
        val (_, subcategoryId) = ledger()
        post("/api/categories", mapOf("bucketId" to 1, "name" to "Home"))
        post("/api/subcategories", mapOf("categoryId" to 2, "name" to "Rent"))
        put("/api/subcategories/$subcategoryId", mapOf("id" to subcategoryId, "name" to "Supermarket"))
        assertEquals(listOf("Rent"), get("/api/subcategories?categoryId=2").list("subcategories").map { it["name"] })
        assertEquals("Supermarket", get("/api/subcategories/$subcategoryId").obj("subcategory")["name"])
        // Subcategory 2 is Rent, so Supermarket is the one left.
        delete("/api/subcategories/2")
        assertEquals(1, get("/api/subcategories")["count"])
    }

    @Test
    fun `accounts are created with owners, filtered, updated, closed and deleted`() {
        val (accountId, _) = ledger()
        post("/api/owners", mapOf("name" to "Bob"))
        post("/api/accounts", mapOf("name" to "Savings", "type" to "SAVINGS", "ownerIds" to listOf(2)))
        assertEquals(listOf("Savings"), get("/api/accounts?type=SAVINGS").list("accounts").map { it["name"] })
        // JSON ids come back as Int, hence toInt.
        assertEquals(listOf(accountId.toInt()), get("/api/accounts?ownerId=1").list("accounts").map { it["id"] })
        // The given list replaces the owners. Account 2 had only owner 2 before.
        assertEquals(listOf(1, 2), put("/api/accounts/2", mapOf("id" to 2, "ownerIds" to listOf(1, 2))).obj("account")["ownerIds"])
        assertEquals(42.0, put("/api/accounts/$accountId/balance", mapOf("id" to accountId, "balance" to 42)).obj("account").num("balance"))
        val closed = put("/api/accounts/2/close", mapOf("id" to 2, "closedAt" to "2026-01-31")).obj("account")
        assertEquals(listOf(false, "2026-01-31"), listOf(closed["isActive"], closed["closedAt"]))
        assertEquals(LocalDate.now().toString(), put("/api/accounts/$accountId/close").obj("account")["closedAt"]) // no body: closed today
        delete("/api/accounts/2")
        get("/api/accounts/2", status = 404)

        // An unknown account type answers 400 with INVALID_TYPE.
        assertEquals("INVALID_TYPE", post("/api/accounts", mapOf("name" to "X", "type" to "BOGUS", "ownerIds" to listOf(1)), status = 400)["errorCode"])
        // An empty owner list is refused, so an account always needs at least one owner.
        assertEquals("OWNERS_REQUIRED", post("/api/accounts", mapOf("name" to "X", "type" to "SAVINGS", "ownerIds" to emptyList<Long>()), status = 400)["errorCode"])
    }

    @Test
    fun `transactions move the account balance on every write`() {
        val (accountId, subcategoryId) = ledger(initialBalance = 100)
        // Amounts carry their sign, and an expense is negative.
        val tx = mapOf("accountId" to accountId, "amount" to -30, "type" to "EXPENSE", "subcategoryId" to subcategoryId, "date" to "2026-03-02")
        post("/api/transactions", tx)
        // The added map overrides keys of tx. A null subcategoryId is sent as an explicit null.
        post("/api/transactions", tx + mapOf("amount" to 500, "type" to "INCOME", "subcategoryId" to null, "date" to "2026-03-20"))
        // 100 - 30 + 500 = 570: the balance follows each create.
        assertEquals(570.0, balance(accountId))

        put("/api/transactions/1", mapOf("id" to 1, "amount" to -50))
        // Changing transaction 1 from -30 to -50 takes 20 off: 570 to 550.
        assertEquals(550.0, balance(accountId))
        val reconciled = put("/api/transactions/1/reconcile").obj("transaction")
        assertEquals(listOf("RECONCILED", true), listOf(reconciled["status"], reconciled["isReconciled"]))

        assertEquals(listOf(1), get("/api/transactions?subcategoryId=$subcategoryId").list("transactions").map { it["id"] })
        assertEquals(2, get("/api/transactions?accountId=$accountId")["count"])
        // 2026-03-10 falls between the two dates. A start or an end alone each bounds one side
        // only.
        assertEquals(listOf(2), get("/api/transactions?startDate=2026-03-10&endDate=2026-03-31").list("transactions").map { it["id"] })
        assertEquals(listOf(2), get("/api/transactions?startDate=2026-03-10").list("transactions").map { it["id"] })
        assertEquals(listOf(1), get("/api/transactions?endDate=2026-03-10").list("transactions").map { it["id"] })
        assertEquals(listOf(1), get("/api/transactions?accountId=$accountId&subcategoryId=$subcategoryId").list("transactions").map { it["id"] })
        assertEquals(-50.0, get("/api/transactions/1").obj("transaction").num("amount"))

        delete("/api/transactions/2")
        // Removing the 500 income gives 550 - 500 = 50.
        assertEquals(50.0, balance(accountId))
    }

    @Test
    fun `a refused transaction write leaves the balance alone`() {
        val (accountId, _) = ledger(initialBalance = 100)
        // An unknown transaction type is refused with status FAILED.
        val bad = post("/api/transactions", mapOf("accountId" to accountId, "amount" to 10, "type" to "BOGUS"), status = 400)
        assertEquals("FAILED", bad["status"])
        assertEquals("FAILED", put("/api/transactions/99", mapOf("id" to 99, "amount" to 1), status = 400)["status"])
        // The source account exists, so this checks that a failed transfer writes no outgoing leg.
        post("/api/transactions/transfer", mapOf("fromAccountId" to accountId, "toAccountId" to 99, "amount" to 40), status = 400)
        assertEquals(0, get("/api/transactions?accountId=$accountId")["count"]) // no stray first leg
        assertEquals(100.0, balance(accountId))
    }

    @Test
    fun `a transfer moves money between both accounts and links the two legs`() {
        val (from, _) = ledger(initialBalance = 100)
        val to = (post("/api/accounts", mapOf("name" to "Savings", "type" to "SAVINGS", "ownerIds" to listOf(1)))["id"] as Number).toLong()
        val result = post("/api/transactions/transfer", mapOf("fromAccountId" to from, "toAccountId" to to, "amount" to 40, "date" to "2026-03-05"))
        // 100 - 40 = 60 is left on the source account. The new account starts at 0 and gains 40.
        assertEquals(listOf(60.0, 40.0), listOf(balance(from), balance(to)))
        val outgoing = get("/api/transactions/${result["outgoingId"]}").obj("transaction")
        // The outgoing leg is negative and points to the incoming leg by linkedTransactionId.
        assertEquals(listOf(-40.0, result["incomingId"]), listOf(outgoing.num("amount"), outgoing["linkedTransactionId"]))
    }

    @Test
    fun `balances are reconciled to a known balance, previewed and recalculated`() {
        val (accountId, _) = ledger(initialBalance = 100)
        post("/api/transactions", mapOf("accountId" to accountId, "amount" to -20, "type" to "EXPENSE", "date" to "2026-01-10"))
        post("/api/transactions", mapOf("accountId" to accountId, "amount" to -5, "type" to "EXPENSE", "date" to "2026-02-10"))

        // 300 known on 31 January: the initial balance becomes 320, the balance 295
        val reconciled = post("/api/accounts/$accountId/reconcile-balance", mapOf("asOfDate" to "2026-01-31", "knownBalance" to 300))
        // Up to 31 January the transactions total -20, so 300 + 20 = 320. With February's -5, 320
        // - 25 = 295.
        assertEquals(listOf(320.0, 295.0), listOf(reconciled.num("newInitialBalance"), reconciled.num("newBalance")))

        val preview = get("/api/accounts/$accountId/balance-at-date?asOfDate=2026-01-31")
        // 320 - 20 = 300, from the one transaction dated up to 31 January.
        assertEquals(listOf(300.0, 1), listOf(preview.num("calculatedBalanceAtDate"), preview["transactionCountToDate"]))

        // The balance is overwritten with 1 to show that recalculation rebuilds it from the
        // initial balance and the transactions.
        put("/api/accounts/$accountId/balance", mapOf("id" to accountId, "balance" to 1))
        assertEquals(295.0, post("/api/accounts/$accountId/recalculate-balance").num("newBalance"))
        put("/api/accounts/$accountId/balance", mapOf("id" to accountId, "balance" to 1))
        // There is only one account here, so the count is 1.
        assertEquals(1, post("/api/accounts/recalculate-all-balances")["accountsUpdated"])
        assertEquals(295.0, balance(accountId))
    }

    @Test
    fun `every action result lands in the event log under its correlation id`() {
        ledger()
        post("/api/transactions", mapOf("accountId" to 1, "amount" to -5, "type" to "EXPENSE", "date" to "2026-01-10"))
        // The log is written in the background, so the reads go through eventually.
        val correlationId = eventually { eventRecords.findAll().filter { it.concept == "Transaction" } }.single().correlationId
        // An empty list keeps eventually polling until both the create and its balance update are
        // written.
        val records = eventually { eventRecords.findByCorrelationId(correlationId, 10).takeIf { it.size == 2 }.orEmpty() }
        val (create, update) = records.partition { it.concept == "Transaction" }.let { it.first.single() to it.second.single() }
        assertEquals("updateBalance", update.action)
        // The balance update is logged as a child of the create.
        assertEquals(create.eventId, update.parentEventId)
        assertTrue(records.all { it.status == ActionStatus.SUCCESS })
        // The second argument caps the rows returned, so 1 comes back although 2 exist.
        assertEquals(1, runBlocking { eventRecords.findByCorrelationId(correlationId, 1) }.size)
    }
}
