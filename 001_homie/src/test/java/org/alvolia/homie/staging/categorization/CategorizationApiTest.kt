/*
 * Exercises the categorization API over HTTP: auto-accept merchant mappings, the strategy setting,
 * the v2 rules file, the v3 rule lifecycle, and v3 suggest and confirm with their criteria.
 * Several endpoints write JSON files under src/main/resources/data, which the tests read back
 * directly. Before every test, restoreRules calls restoreRuleFiles, reloads the auto-accept map
 * and pins the strategy. Ids come from creation order in staged: subcategories 1 to 4 and staging
 * rows numbered from 1 in argument order.
 */
package org.alvolia.homie.staging.categorization

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.alvolia.homie.ApiTestBase
import org.alvolia.homie.staging.categorization.v3.CategorizationRulesManagementServiceV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.json.JsonParserFactory

class CategorizationApiTest : ApiTestBase() {

    @Autowired lateinit var rulesManagement: CategorizationRulesManagementServiceV3

    private val dataDir = File("src/main/resources/data")

    @BeforeEach
    fun restoreRules() {
        restoreRuleFiles()
        post("/api/categorization/auto-accept/reload") // no subcategories yet: no merchant is auto-accepted
        // A test that sets another strategy would otherwise leave it in place for the tests after
        // it.
        put("/api/categorization/config/strategy", mapOf("strategy" to "RULES_ONLY"))
    }

    /** Groceries (1), Uncategorised (2), Fuel (3) and Rent (4); account 111111; staged rows of [rows] (description to amount). */
    private fun staged(vararg rows: Pair<String, String>) {
        ledger()
        // Created after the ledger's Groceries, these get ids 2, 3 and 4 in this order; rule
        // subcategory "4" and the expected mapped ids depend on that.
        listOf("Uncategorised", "Fuel", "Rent").forEach { post("/api/subcategories", mapOf("categoryId" to 1, "name" to it)) }
        // Every row uses account 111111 and the category Other, which is no subcategory, so each
        // row starts mapped to Uncategorised (2), as the untouched row shows later.
        uploadBankCsv(*rows.mapIndexed { i, (description, amount) -> "T$i,$description,,$amount,AUD,2026-11-02,2026-11-02,111111,A,d,p,B,,,Other,,,true" }.toTypedArray())
    }

    /**
     * Reads the raw body as text, because the test only checks it for its "type":"complete" entry.
     */
    private fun suggestV3(): String =
        client.get().uri("/api/categorization/v3/suggest").exchange().expectStatus().isOk
            .expectBody(String::class.java).returnResult().responseBody!!

    private fun candidates(): Map<Any?, List<Any?>> =
        get("/api/staging/categorization/candidates/pending").list("candidates")
            .groupBy({ it["stagingTxId"] }, { it["suggestedSubcategoryName"] })

    @Test
    fun `auto-accept mappings are edited, persisted, reloaded, imported, exported and run on staging`() {
        staged("ALDI STORES" to "-10.00", "COLES EXPRESS" to "-20.00", "SHELL PERTH" to "-30.00")
        // Reloading now, with the subcategories in place, yields two mappings from the restored
        // map file.
        post("/api/categorization/auto-accept/reload")
        assertEquals(setOf("aldi", "shell"), get("/api/categorization/auto-accept/mappings").list("mappings").map { it["merchant"] }.toSet())

        // The merchant is sent in upper case but stored in lower case, as the file check below
        // shows.
        post("/api/categorization/auto-accept/mappings", mapOf("merchant" to "COLES", "subcategory" to "Groceries"))
        put("/api/categorization/auto-accept/mappings/SHELL", mapOf("newSubcategory" to "Rent"))
        delete("/api/categorization/auto-accept/mappings/aldi")
        assertEquals(false, post("/api/categorization/auto-accept/mappings", mapOf("merchant" to "X", "subcategory" to "Nope"), status = 400)["success"])
        assertEquals("Merchant not found: NOPE", put("/api/categorization/auto-accept/mappings/NOPE", mapOf("newSubcategory" to "Fuel"), status = 400)["error"])
        assertTrue(File(dataDir, "auto-accept-map.json").readText().contains("\"coles\" : \"Groceries\""))

        // Two rows are auto-accepted: the added merchant's row goes to Groceries (1) and the
        // updated merchant's row to Rent (4). The row of the deleted merchant keeps its upload
        // mapping, Uncategorised (2).
        val run = post("/api/categorization/auto-accept/test/run-on-staging")
        assertEquals(2, run["autoAccepted"])
        val mapped = get("/api/staging/transactions").list("transactions").associate { it["description"] to it["mappedSubcategoryId"] }
        assertEquals(listOf(1, 4, 2), listOf(mapped["COLES EXPRESS"], mapped["SHELL PERTH"], mapped["ALDI STORES"]))
        assertEquals(2, get("/api/categorization/auto-accept/statistics").obj("statistics")["totalAutoAccepted"])

        post("/api/categorization/auto-accept/mappings", mapOf("merchant" to "PERTH", "subcategory" to "Fuel")) // saves the match statistics
        val saved = JsonParserFactory.getJsonParser().parseMap(File(dataDir, "auto-accept-map.json").readText()) // whole JSON, not cut off
        assertNotNull(((saved["statistics"] as Map<*, *>)["coles"] as Map<*, *>)["lastMatched"])
        post("/api/categorization/auto-accept/reload")
        assertEquals(2, get("/api/categorization/auto-accept/statistics").obj("statistics")["totalAutoAccepted"])
        // an update to an unknown subcategory changes nothing; a good one keeps the merchant's statistics
        put("/api/categorization/auto-accept/mappings/COLES", mapOf("newSubcategory" to "Nope"), status = 400)
        put("/api/categorization/auto-accept/mappings/COLES", mapOf("newSubcategory" to "Fuel"))
        assertEquals(2, get("/api/categorization/auto-accept/statistics").obj("statistics")["totalAutoAccepted"])
        // The export is sent back with its mappings replaced by a single entry. After a reload
        // only that entry remains, in lower case, so the import replaces the mapping set instead
        // of merging into it.
        post("/api/categorization/auto-accept/import", get("/api/categorization/auto-accept/export") + ("mappings" to mapOf("PERTH" to "Fuel")))
        post("/api/categorization/auto-accept/reload")
        assertEquals(mapOf("perth" to "Fuel"), get("/api/categorization/auto-accept/export")["mappings"])
    }

    @Test
    fun `the categorization strategy is read and set, and an unknown one is refused`() {
        put("/api/categorization/config/strategy", mapOf("strategy" to "FULL_LLM_WORKFLOW"))
        // The strategy is read back under strategyEnum, and the settings endpoint at the end
        // reports the same value, so both read one setting.
        assertEquals("FULL_LLM_WORKFLOW", get("/api/categorization/config/strategy")["strategyEnum"])
        assertEquals("Invalid strategy: BOGUS", put("/api/categorization/config/strategy", mapOf("strategy" to "BOGUS"), status = 400)["error"])
        assertEquals("FULL_LLM_WORKFLOW", get("/api/settings/categorization")["strategy"])
    }

    @Test
    fun `v2 rules are listed, read, created, updated, reordered and deleted in the rules file`() {
        // A v2 rule with one keyword criterion; the update below sends the same map with only the
        // confidence changed.
        val rule = mapOf("id" to "v2-fuel", "subcategory" to "Fuel", "type" to "pattern", "confidence" to 0.7,
            "conditions" to mapOf("operator" to "AND", "criteria" to listOf(mapOf("type" to "keywords", "mode" to "ANY", "values" to listOf("bp")))))
        post("/api/categorization/rules/v2", rule)
        put("/api/categorization/rules/v2/v2-fuel", rule + ("confidence" to 0.75))
        assertEquals(0.75, get("/api/categorization/rules/v2/v2-fuel").num("confidence"))
        get("/api/categorization/rules/v2/nope", status = 404)

        // Posts a bare JSON list of ids through call; v2-salary and v2-groceries come from the
        // restored rules file.
        val reordered = call(org.springframework.http.HttpMethod.POST, "/api/categorization/rules/v2/reorder", listOf("v2-fuel", "v2-salary", "v2-groceries"))
        assertEquals(listOf("v2-fuel", "v2-salary", "v2-groceries"), reordered.list("rules").map { it["id"] })
        delete("/api/categorization/rules/v2/v2-fuel")
        assertEquals(listOf("v2-salary", "v2-groceries"), get("/api/categorization/rules/v2").list("rules").map { it["id"] })
        assertTrue(!File(dataDir, "categorization-rules-v2.json").readText().contains("v2-fuel"))
        // A partial order puts the listed ids first and keeps the rest after them, so listing only
        // v2-groceries yields groceries, then salary.
        val partly = call(org.springframework.http.HttpMethod.POST, "/api/categorization/rules/v2/reorder", listOf("v2-groceries"))
        assertEquals(listOf("v2-groceries", "v2-salary"), partly.list("rules").map { it["id"] }) // the rule left out stays
    }

    @Test
    fun `settings reload-rules brings a v2 rule created since the last v3 suggest into the next one`() {
        staged("BP CONNECT" to "-40.00")
        // The first suggest runs before the keyword rule exists. The rule is then added and
        // reload-rules is called, and the second suggest proposes Fuel for the one staged row, id
        // 1.
        suggestV3()
        post("/api/categorization/rules/v2", mapOf("id" to "v2-bp", "subcategory" to "Fuel", "type" to "pattern", "confidence" to 0.7,
            "conditions" to mapOf("operator" to "AND", "criteria" to listOf(mapOf("type" to "keywords", "mode" to "ANY", "values" to listOf("bp"))))))
        post("/api/settings/categorization/reload-rules")
        suggestV3()
        assertEquals(mapOf<Any?, List<Any?>>(1 to listOf("Fuel")), candidates())
    }

    @Test
    fun `v3 rules move through their lifecycle and are listed by every filter`() {
        fun status(id: String) = get("/api/categorization/v3/rules/$id")["status"]
        // These list endpoints return a bare JSON array, so the body is read as a List and the id
        // of each element is taken.
        fun ids(uri: String) = client.get().uri(uri).exchange().expectBody(List::class.java).returnResult().responseBody!!.map { (it as Map<*, *>)["id"] }
        val rule = mapOf("id" to "v3-coffee", "name" to "Coffee", "subcategory" to "1", "status" to "SUGGESTED", "source" to "LLM_GENERATED",
            "conditions" to mapOf("criteria" to listOf(mapOf("type" to "keywords", "values" to listOf("coffee")))))
        post("/api/categorization/v3/rules", rule)
        assertEquals(false, post("/api/categorization/v3/rules", rule, status = 400)["success"])
        put("/api/categorization/v3/rules/v3-coffee", rule + ("name" to "Coffee shops"))
        assertEquals("Coffee shops", get("/api/categorization/v3/rules/v3-coffee")["name"])

        post("/api/categorization/v3/rules/reload")
        assertEquals(setOf("v3-rent", "v3-coffee"), ids("/api/categorization/v3/rules/suggested").toSet())
        assertEquals(setOf("v3-rent", "v3-coffee"), ids("/api/categorization/v3/rules?source=llm_generated").toSet())
        // Of the restored rules only v3-fuel is active, while v3-rent from the file is still a
        // suggestion.
        assertEquals(listOf("v3-fuel"), ids("/api/categorization/v3/rules/active"))

        // The rule moves from SUGGESTED to APPROVED, ACTIVE, DISABLED and ARCHIVED, one call each.
        // Rejecting it once archived fails with 400, and approving an unknown id gives 404.
        post("/api/categorization/v3/rules/v3-coffee/approve", mapOf("approvedBy" to "me"))
        assertEquals("APPROVED", status("v3-coffee"))
        post("/api/categorization/v3/rules/v3-coffee/activate")
        assertEquals("ACTIVE", status("v3-coffee"))
        post("/api/categorization/v3/rules/v3-coffee/disable")
        assertEquals("DISABLED", status("v3-coffee"))
        post("/api/categorization/v3/rules/v3-coffee/archive")
        assertEquals("ARCHIVED", status("v3-coffee"))
        assertEquals(false, post("/api/categorization/v3/rules/v3-coffee/reject", status = 400)["success"])
        post("/api/categorization/v3/rules/nope/approve", status = 404)

        post("/api/categorization/v3/rules", rule + ("id" to "v3-tea"))
        post("/api/categorization/v3/rules/bulk/reject", mapOf("ruleIds" to listOf("v3-tea")))
        get("/api/categorization/v3/rules/v3-tea", status = 404) // a rejected suggestion is removed
        // Bulk approve-activate takes v3-rent straight from suggested to active, so after the
        // reload the active filter returns both it and v3-fuel.
        post("/api/categorization/v3/rules/bulk/approve-activate", mapOf("ruleIds" to listOf("v3-rent")))
        post("/api/categorization/v3/rules/reload")
        assertEquals(setOf("v3-fuel", "v3-rent"), ids("/api/categorization/v3/rules?status=active").toSet())
        // v3-rent has no recorded feedback yet, so its performance carries this recommendation,
        // and no rule is listed as low-precision or conflicting.
        assertEquals("Insufficient data for analysis", get("/api/categorization/v3/rules/v3-rent/performance")["recommendation"])
        assertEquals(emptyList<Any>(), ids("/api/categorization/v3/rules/low-precision"))
        assertEquals(emptyList<Any>(), ids("/api/categorization/v3/rules/conflicts"))

        delete("/api/categorization/v3/rules/v3-coffee")
        delete("/api/categorization/v3/rules/v3-coffee", status = 404)
    }

    @Test
    fun `v3 suggest proposes the subcategory of each matching rule, named by id or by name, and confirm applies it`() {
        staged("ALDI STORES" to "-10.00", "SHELL PERTH" to "-30.00", "MONTHLY RENT" to "-1200.00", "NOTHING" to "-1.00")
        // This rule names its subcategory by id, "4", which resolves to Rent. The next rule names
        // a subcategory that does not exist, and its suggestion shows as Unknown.
        post("/api/categorization/v3/rules", mapOf("id" to "v3-rent-by-id", "name" to "Rent", "subcategory" to "4",
            "conditions" to mapOf("criteria" to listOf(mapOf("type" to "keywords", "values" to listOf("rent"))))))
        post("/api/categorization/v3/rules", mapOf("id" to "v3-nowhere", "name" to "Nowhere", "subcategory" to "Nowhere",
            "conditions" to mapOf("criteria" to listOf(mapOf("type" to "keywords", "values" to listOf("nothing"))))))
        post("/api/categorization/v3/rules/reload")

        assertTrue(suggestV3().contains("\"type\":\"complete\""))
        // Every row gets exactly one candidate; rows 1 and 2 are matched by rules other than the
        // two created here.
        assertEquals(mapOf<Any?, List<Any?>>(1 to listOf("Groceries"), 2 to listOf("Fuel"), 3 to listOf("Rent"), 4 to listOf("Unknown")), candidates())
        // a candidate of no known subcategory is refused and leaves its row uncategorized
        val unknown = get("/api/staging/categorization/candidates/transaction/4").list("candidates").single()["id"]
        assertEquals("Subcategory not found: Unknown", post("/api/categorization/v3/candidates/$unknown/confirm", status = 400)["error"])
        assertEquals(false, get("/api/staging/transactions/4").obj("transaction")["categorized"])

        val candidateId = get("/api/staging/categorization/candidates/transaction/2").list("candidates").single()["id"]
        // Confirming row 2's candidate maps the row to Fuel (3), marks it categorized, and counts
        // one correct use for v3-fuel, the rule behind that candidate.
        post("/api/categorization/v3/candidates/$candidateId/confirm")
        val row = get("/api/staging/transactions/2").obj("transaction")
        assertEquals(listOf(3, true), listOf(row["mappedSubcategoryId"], row["categorized"]))
        assertEquals(1, get("/api/categorization/v3/rules/v3-fuel").obj("metadata")["correctCount"])
        // feedback recorded at the same time from many requests is all counted
        runBlocking(Dispatchers.IO) { repeat(20) { launch { rulesManagement.recordFeedback("v3-fuel", true) } } }
        assertEquals(21, get("/api/categorization/v3/rules/v3-fuel").obj("metadata")["correctCount"])
        assertEquals(false, post("/api/categorization/v3/candidates/999/confirm", status = 400)["success"])
    }

    @Test
    fun `v3 criteria match on keywords, amounts, accounts and flow`() {
        // Row 1 holds both words at 12.00 out, row 2 only coffee at 50.00 out, and row 3 only
        // beans at 25.00 in, all in account 111111.
        staged("COFFEE BEANS" to "-12.00", "COFFEE" to "-50.00", "BEANS" to "25.00")
        // Each rule targets Groceries with the given criteria, and all of a rule's criteria must
        // hold; a candidate's reasons string names the rules that matched.
        fun rule(id: String, vararg criteria: Map<String, Any>) = post("/api/categorization/v3/rules",
            mapOf("id" to id, "name" to id, "subcategory" to "Groceries", "conditions" to mapOf("criteria" to criteria.toList())))
        rule("all-words", mapOf("type" to "keywords", "mode" to "ALL", "values" to listOf("coffee", "beans")))
        rule("any-word-inflow", mapOf("type" to "keywords", "mode" to "ANY", "values" to listOf("beans")), mapOf("type" to "flow", "direction" to "IN"))
        // The 50.00 row matches BETWEEN 40 and 60 although its signed amount is -50, so the amount
        // is compared without its sign; the 12.00 and 25.00 rows fall outside.
        rule("between", mapOf("type" to "amount", "conditions" to listOf(mapOf("op" to "BETWEEN", "value" to 40, "value2" to 60))))
        // Account 111111 matches the regex 1+, and the added amount limit below 20 keeps row 1 at
        // 12.00.
        rule("account-pattern", mapOf("type" to "account", "mode" to "PATTERN", "pattern" to "1+"), mapOf("type" to "amount", "conditions" to listOf(mapOf("op" to "<", "value" to 20))))
        rule("other-account", mapOf("type" to "account", "mode" to "EXACT", "values" to listOf("999")))
        // With caseInsensitive false the keyword must appear in upper case; row 2 matches, and row
        // 3, which lacks the word, does not.
        rule("upper-case", mapOf("type" to "keywords", "values" to listOf("COFFEE"), "caseInsensitive" to false))
        post("/api/categorization/v3/rules/reload")
        suggestV3()

        val reasons = get("/api/staging/categorization/candidates/pending").list("candidates")
            .associate { it["stagingTxId"] to (it["reasons"] as String) }
        assertTrue(reasons.getValue(1).contains("all-words") && reasons.getValue(1).contains("account-pattern"), reasons.toString())
        // Row 1 holds beans but is an outflow, so the rule that needs flow IN skips it, and its
        // 12.00 is outside the 40 to 60 range.
        assertTrue(!reasons.getValue(1).contains("between") && !reasons.getValue(1).contains("any-word-inflow"))
        assertTrue(reasons.getValue(2).contains("between") && !reasons.getValue(2).contains("all-words"))
        assertTrue(reasons.getValue(2).contains("upper-case") && !reasons.getValue(3).contains("upper-case"))
        assertTrue(reasons.getValue(3).contains("any-word-inflow") && !reasons.getValue(3).contains("other-account"))
    }
}
