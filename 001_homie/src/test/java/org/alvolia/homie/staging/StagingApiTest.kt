/*
 * Drives the staging API over HTTP on top of ApiTestBase. Bank CSV uploads land in staging with
 * duplicate counting and account and subcategory mapping. Commit-all moves categorized rows into
 * transactions, pairing suggests and confirms transfers between own accounts, and the account and
 * transaction data loaders read CSV files. Each test first calls setUp, and the assertions name
 * ids by creation order, such as staging rows numbered in upload order.
 */
package org.alvolia.homie.staging

import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.alvolia.homie.ApiTestBase
import org.alvolia.homie.accounts.AccountDataLoader
import org.alvolia.homie.transactions.TransactionDataLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.beans.factory.annotation.Autowired

class StagingApiTest : ApiTestBase() {

    @Autowired lateinit var accountLoader: AccountDataLoader
    @Autowired lateinit var transactionLoader: TransactionDataLoader
    @Autowired lateinit var stagingRepo: StagingTransactionRepository

    /**
     * The posted value fills both the transaction-date and posted-date columns, so an empty posted
     * value leaves the row with no date at all.
     */
    private fun row(id: String, description: String, amount: String, posted: String, account: String = "111111", category: String = "Groceries") =
        "$id,$description,,$amount,AUD,$posted,$posted,$account,Acc,debit,purchase,Bank,,,$category,,,true"

    /** Accounts 111111 and 222222 (plus one without a number), subcategories Groceries, Uncategorised and Transfer. */
    private fun setUp() {
        ledger(accountNumber = "111111")
        post("/api/accounts", mapOf("name" to "Savings", "accountNumber" to "222222", "type" to "SAVINGS", "ownerIds" to listOf(1)))
        post("/api/accounts", mapOf("name" to "Cash", "type" to "OTHER", "ownerIds" to listOf(1)))
        // Uncategorised must be created right after the ledger's Groceries so it gets id 2, the id
        // the tests expect for a row whose category is unknown.
        post("/api/subcategories", mapOf("categoryId" to 1, "name" to "Uncategorised"))
        post("/api/subcategories", mapOf("categoryId" to 1, "name" to "Transfer"))
    }

    @Test
    fun `a bank CSV lands in staging once, mapped to accounts and subcategories`() {
        setUp()
        // Four rows give two saves and one duplicate: the repeated first row is a duplicate within
        // the same upload, and the row with no date is neither saved nor counted.
        val result = uploadBankCsv(
            row("T1", "ALDI STORES", "-45.20", "2026-11-03"),
            row("T2", "MYSTERY SHOP", "-9.99", "2026-11-04", category = "Nonsense"),
            row("T3", "NOT POSTED YET", "-5.00", ""),
            row("T1", "ALDI STORES", "-45.20", "2026-11-03"),
        )
        assertEquals(listOf(2, 1), listOf(result["saved"], result["duplicates"]))
        // Uploading an already staged row again also counts as a duplicate, so duplicates are
        // found against stored rows, not only within one file.
        assertEquals(1, uploadBankCsv(row("T1", "ALDI STORES", "-45.20", "2026-11-03"))["duplicates"])

        val staged = get("/api/staging/transactions").list("transactions").associateBy { it["transactionId"] }
        assertEquals(listOf(1, 1), listOf(staged["T1"]!!["mappedSubcategoryId"], staged["T1"]!!["mappedAccountId"]))
        assertEquals(2, staged["T2"]!!["mappedSubcategoryId"])  // unknown category: Uncategorised
        assertEquals(2, get("/api/staging/transactions/pending")["count"])
        assertEquals(2, get("/api/staging/transactions/stats")["total"])

        val id = staged["T2"]!!["id"]
        assertEquals("MYSTERY SHOP", get("/api/staging/transactions/$id").obj("transaction")["description"])
        // Deleting the second row makes its read return 404, and clear then removes only the one
        // row left.
        delete("/api/staging/transactions/$id")
        get("/api/staging/transactions/$id", status = 404)
        assertEquals(1, delete("/api/staging/transactions/clear")["deleted"])

        assertEquals("Only CSV files are supported", upload("/api/staging/transactions/upload", "x".toByteArray(), status = 400, fileName = "bank.txt")["error"])
    }

    @Test
    fun `commit-all turns categorized staging rows into transactions`() {
        setUp()
        uploadBankCsv(row("T1", "ALDI STORES", "-45.20", "2026-11-03"), row("T2", "OTHER SHOP", "-3.00", "2026-11-04"))
        // Only staging row 1 is categorized by hand, while row 2 keeps just its mapping from the
        // upload; commit-all then counts and commits one row.
        post("/api/staging/categorization/manual", mapOf("stagingTxId" to 1, "subcategoryId" to 1))

        val result = post("/api/staging/transactions/commit-all")
        assertEquals(listOf(1, 1), listOf(result["totalStaging"], result["committed"]))
        val tx = get("/api/transactions").list("transactions").single()
        // The committed transaction keeps the negative amount, is typed EXPENSE, and takes its
        // date from the row's date columns.
        assertEquals(listOf(1, -45.2, "EXPENSE", "2026-11-03"), listOf(tx["subcategoryId"], tx.num("amount"), tx["type"], tx["date"]))
        // A second commit-all finds nothing, so committed rows are not committed again.
        assertEquals(0, post("/api/staging/transactions/commit-all")["committed"])
    }

    @Test
    fun `transfers between own accounts are suggested, confirmed, rejected and cleared`() {
        setUp()
        // Rows 1 and 2 move 200.00 out of 111111 and into 222222 a day apart. Row 3 has the same
        // amount and row 1's date but sits in row 1's own account, and only one pair is generated.
        uploadBankCsv(
            row("T1", "TRANSFER TO SAVINGS", "-200.00", "2026-11-05"),
            row("T2", "TRANSFER FROM EVERYDAY", "200.00", "2026-11-06", account = "222222"),
            row("T3", "SALARY", "200.00", "2026-11-05", account = "111111"),
        )
        assertEquals(1, post("/api/staging/pairing/suggest")["pairsGenerated"]) // no body: the defaults
        val candidate = get("/api/staging/pairing/candidates/left/1").list("candidates").single()
        assertEquals(2, candidate["rightId"])
        assertEquals(1, get("/api/staging/pairing/candidates/pending")["count"])

        // Confirming links the left row to the right one and gives both rows the returned transfer
        // id as their transfer group.
        val transferId = post("/api/staging/pairing/confirm", mapOf("leftId" to 1, "rightId" to 2))["transferId"]
        val left = get("/api/staging/transactions/1").obj("transaction")
        assertEquals(listOf(2, transferId), listOf(left["linkedStagingTxId"], left["transferGroupId"]))
        assertEquals(transferId, get("/api/staging/transactions/2").obj("transaction")["transferGroupId"])
        assertEquals(0, get("/api/staging/pairing/candidates/pending")["count"])
        assertEquals(0, post("/api/staging/pairing/suggest")["pairsGenerated"]) // a paired row is not suggested again
        assertEquals("ACCEPTED", get("/api/staging/pairing/candidates/left/1").list("candidates").single()["decision"])

        // Rejecting after confirming turns the same single candidate to REJECTED rather than
        // adding a new one.
        post("/api/staging/pairing/reject", mapOf("leftId" to 1, "rightId" to 2))
        assertEquals("REJECTED", get("/api/staging/pairing/candidates").list("candidates").single()["decision"])
        assertEquals(false, post("/api/staging/pairing/confirm", mapOf("leftId" to 9, "rightId" to 2), status = 400)["success"])
        delete("/api/staging/pairing/clear")
        assertEquals(0, get("/api/staging/pairing/candidates")["count"])
    }

    @Test
    fun `pairing scores follow the date window, the amount tolerance and the pairing rules`() {
        setUp()
        // The two rows differ by 50 cents (200.00 out, 199.50 in) and lie three days apart; each
        // suggest call below is tuned around these numbers.
        uploadBankCsv(row("T1", "TFR OUT", "-200.00", "2026-11-01"), row("T2", "TFR IN", "199.50", "2026-11-04", account = "222222"))
        fun suggest(body: Map<String, Any>) = post("/api/staging/pairing/suggest", body)["pairsGenerated"]

        // A two-day window excludes the three-day gap, and a zero tolerance excludes the 50-cent
        // difference, so each call yields no pair even with the other limit loose.
        assertEquals(0, suggest(mapOf("dateWindowDays" to 2, "amountToleranceCents" to 100)))
        assertEquals(0, suggest(mapOf("dateWindowDays" to 3, "amountToleranceCents" to 0)))
        assertEquals(1, suggest(mapOf("dateWindowDays" to 3, "amountToleranceCents" to 100, "minScore" to 0.5)))
        @Suppress("UNCHECKED_CAST")
        val reasons = org.springframework.boot.json.JsonParserFactory.getJsonParser()
            .parseMap(get("/api/staging/pairing/candidates/left/1").list("candidates").single()["reasons"] as String)
        // 50 cents off (0.9), three days apart (0.4), and the ACCOUNT rule 111111 -> 222222 adds its bonus
        assertEquals(listOf(0.9, 0.4, 50, true, "pair-everyday-to-savings"),
            listOf("amountScore", "dateScore", "amtDiffCents", "ruleMatched", "ruleId").map { reasons[it] })
        // This call uses the same window and tolerance as the call that produced a pair; only
        // raising minScore to 0.99 turns the result to zero.
        assertEquals(0, suggest(mapOf("dateWindowDays" to 3, "amountToleranceCents" to 100, "minScore" to 0.99)))
    }

    @Test
    fun `the data loaders load accounts, and transactions into staging, from their CSV files`(@TempDir dir: File) {
        setUp()
        val accounts = File(dir, "accounts.csv").apply {
            // The first account has owner NULL and a known type, and the second has an unknown
            // type.
            writeText("id,type,name,provider,accountNumber,allowBudget,allowSummary,ownerId,ownerName\n" +
                "1,SAVINGS,Goal saver,Bank,333333,True,False,NULL,Common\n" +
                "2,weird,Wallet,Bank,444444,True,True,7,Alex\n")
        }
        val loaded = runBlocking { accountLoader.loadFromFile(accounts.path) }
        assertEquals(mapOf("accounts" to 2), loaded["counts"], loaded.toString())
        val byNumber = get("/api/accounts").list("accounts").associateBy { it["accountNumber"] }
        // An unknown type such as weird is stored as OTHER, and the account with owner NULL ends
        // up with two owner ids.
        assertEquals(listOf("SAVINGS", "OTHER"), listOf(byNumber["333333"]!!["type"], byNumber["444444"]!!["type"]))
        assertEquals(2, (byNumber["333333"]!!["ownerIds"] as List<*>).size)

        val transactions = File(dir, "transactions.csv").apply {
            // The first line is skipped whatever it holds. Of the three rows only the first loads:
            // the second leaves its posted-date column empty, and the third has x as its id.
            writeText("header\n" +
                "10,1,333333,EXT-10,1,,,-12.50,2026-11-01,2026-11-02,x,COFFEE,s,NULL,1,u,2,Groceries,3,\n" +
                "11,1,333333,EXT-11,,,,-1.00,2026-11-01,,x,NO POSTED DATE,s,NULL,1,u,2,,3,\n" +
                "x,1,333333,EXT-12,,,,-1.00,2026-11-01,2026-11-02,x,NO ID,s,NULL,1,u,2,,3,\n")
        }
        val result = runBlocking { transactionLoader.loadFromFile(transactions.path) }
        assertEquals(1, result["loaded"], result.toString())
        val staged = runBlocking { stagingRepo.findAll().toList() }.single()
        // The fourth column becomes transactionId, and the row is mapped to subcategory 1,
        // Groceries, the name in its eighteenth column.
        assertEquals(listOf("EXT-10", "COFFEE", 1L), listOf(staged.transactionId, staged.description, staged.mappedSubcategoryId))
        assertNotNull(staged.mappedAccountId)
        assertTrue(staged.amount.signum() < 0)
    }
}
