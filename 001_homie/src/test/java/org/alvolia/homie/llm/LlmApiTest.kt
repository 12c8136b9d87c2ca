/*
 * Drives LLM categorization, rule learning, LLM settings and the two chat clients against a
 * separate Java process started from stubs/LlmStub.java on port 11501. The process is started once
 * for the class, unless something already listens on that port, and destroyed after the class.
 * Before each test the rule files are restored and reloaded; after each test the shared
 * LLMConfiguration bean is put back, because tests change it through the settings API or directly.
 * Most tests build a ledger, upload staged bank rows and then read the candidates the suggestion
 * stream stored.
 */
package org.alvolia.homie.llm

import java.io.File
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.alvolia.homie.ApiTestBase
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** LLM jobs against the stand-in stubs/LlmStub.java, which the test settings point at (port 11501). */
class LlmApiTest : ApiTestBase() {

    companion object {
        /**
         * Set only when this class started the process, so stopStub leaves a server it did not
         * start running.
         */
        private var stub: Process? = null

        /**
         * True when a connection to the port is accepted; the socket is closed at once.
         */
        private fun listening() = runCatching { Socket("localhost", 11501).close() }.isSuccess

        @JvmStatic
        @BeforeAll
        fun startStub() {
            if (listening()) return
            // Uses the same Java runtime that runs the tests.
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Walks up from the working directory to the first folder holding stubs/LlmStub.java;
            // first throws if no folder has it.
            val source = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/LlmStub.java") }.first { it.exists() }
            // Java runs the single source file directly, passing the port as its argument, and
            // output goes to llm-stub.log.
            stub = ProcessBuilder(java, source.path, "11501").redirectErrorStream(true).redirectOutput(File("llm-stub.log")).start()
            // Waits up to 100 × 100 ms, about ten seconds, for the port to accept connections.
            repeat(100) { if (listening()) return; Thread.sleep(100) }
            error("LLM stub did not start")
        }

        @JvmStatic
        @AfterAll
        fun stopStub() {
            stub?.destroy()
        }
    }

    @Autowired lateinit var llmConfig: LLMConfiguration
    @Autowired lateinit var ollama: OllamaClient
    @Autowired lateinit var openRouter: OpenRouterClient

    @BeforeEach
    fun restoreFiles() = restoreRuleFiles()

    @AfterEach
    fun restoreSettings() {
        // Undoes what tests change: the operation settings, the OpenRouter key and the Ollama base
        // URL.
        llmConfig.operations = LLMConfiguration.OperationsConfig()
        llmConfig.providers.openrouter.apiKey = ""
        llmConfig.providers.ollama.baseUrl = "http://localhost:11501"
    }

    /** Groceries (1), Uncategorised (2), Fuel (3); accounts 111111 and 222222; past WOOLWORTHS groceries; staged rows. */
    private fun staged(vararg rows: Pair<String, String>) {
        // ledger makes Groceries subcategory 1, and the next two posts make Uncategorised 2 and
        // Fuel 3.
        ledger()
        listOf("Uncategorised", "Fuel").forEach { post("/api/subcategories", mapOf("categoryId" to 1, "name" to it)) }
        // Five past Groceries expenses described as WOOLWORTHS METRO, enough for the learning
        // test's threshold of five.
        for (day in 1..5) post("/api/transactions", mapOf("accountId" to 1, "amount" to -20, "type" to "EXPENSE", "subcategoryId" to 1,
            "date" to "2026-10-0$day", "description" to "WOOLWORTHS METRO $day", "status" to "CLEARED"))
        // Each pair becomes one CSV row on account 111111, with transaction id T0, T1 and so on.
        // Staged rows get ids from 1 in argument order, which the tests use as stagingTxId.
        uploadBankCsv(*rows.mapIndexed { i, (description, amount) -> "T$i,$description,,$amount,AUD,2026-11-02,2026-11-02,111111,A,d,p,B,,,Other,,,true" }.toTypedArray())
    }

    /**
     * The streamed response is read whole as one string, and the assertions search it for progress
     * fields.
     */
    private fun suggestStream(body: Map<String, Any> = emptyMap()): String =
        client.post().uri("/api/staging/categorization/suggest-stream").bodyValue(body).exchange()
            .expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!

    private fun pending() = get("/api/staging/categorization/candidates/pending").list("candidates")

    @Test
    fun `LLM categorization streams progress, stores candidates and applies the reviewer's decisions`() {
        staged("SHELL PERTH" to "-30.00", "WOOLWORTHS METRO" to "-12.00", "FUEL DEPOT" to "-5.00")
        val stream = suggestStream()
        // processedCount 3 matches the three uploaded rows.
        assertTrue(stream.contains("\"status\":\"complete\"") && stream.contains("\"processedCount\":3"), stream)

        // a matched rule, a similar past transaction, a subcategory sharing a word with the description
        assertEquals(mapOf(1 to "Fuel", 2 to "Groceries", 3 to "Fuel"), pending().associate { it["stagingTxId"] to it["suggestedSubcategoryName"] })
        val first = get("/api/staging/categorization/candidates/transaction/1").list("candidates").single()
        post("/api/staging/categorization/confirm", mapOf("candidateId" to first["id"]))
        // Confirming the candidate maps transaction 1 to Fuel (3) and marks it categorized.
        assertEquals(listOf(3, true), get("/api/staging/transactions/1").obj("transaction").let { listOf(it["mappedSubcategoryId"], it["categorized"]) })

        val second = get("/api/staging/categorization/candidates/transaction/2").list("candidates").single()
        post("/api/staging/categorization/reject", mapOf("candidateId" to second["id"]))
        // After the rejection, transaction 2 is assigned Uncategorised (2) by hand.
        post("/api/staging/categorization/manual", mapOf("stagingTxId" to 2, "subcategoryId" to 2))
        assertEquals(2, get("/api/staging/transactions/2").obj("transaction")["mappedSubcategoryId"])
        // Only transaction 3, which was neither confirmed nor rejected, is still pending.
        assertEquals(listOf(3), pending().map { it["stagingTxId"] })

        // Unknown ids raise IllegalArgumentException, which ApiExceptionHandler turns into a 400
        // carrying the message.
        assertEquals("Candidate not found: 999", post("/api/staging/categorization/confirm", mapOf("candidateId" to 999), status = 400)["error"])
        assertEquals("Subcategory not found: 99", post("/api/staging/categorization/manual", mapOf("stagingTxId" to 3, "subcategoryId" to 99), status = 400)["error"])
        delete("/api/staging/categorization/candidates")
        assertEquals(emptyList<Any>(), pending())
    }

    @Test
    fun `a reply that ignores the matched rules is overridden, and an unusable provider falls back to Other Expenses`() {
        staged("METRO CAFE SHELL" to "-40.00")
        // A past METRO CAFE expense in Groceries gives the staged row a similar past transaction.
        post("/api/transactions", mapOf("accountId" to 1, "amount" to -4, "type" to "EXPENSE", "subcategoryId" to 1, "date" to "2026-10-09", "description" to "METRO CAFE"))
        // The low minConfidence keeps the weaker alternative as a candidate too.
        suggestStream(mapOf("minConfidence" to 0.1))
        // the similar past transaction says Groceries: the matched fuel rule comes first, Groceries stays as the alternative
        val candidates = get("/api/staging/categorization/candidates/transaction/1").list("candidates").sortedBy { it["id"] as Int }
        // Sorted by id, the Fuel candidate is preselected and Groceries is stored as the
        // alternative.
        assertEquals(listOf("Fuel" to true, "Groceries" to false), candidates.map { it["suggestedSubcategoryName"] to it["preselected"] })

        // An unknown provider name makes the categorization provider unusable.
        put("/api/settings/llm", mapOf("operations" to mapOf("categorization" to mapOf("provider" to "nope"))))
        suggestStream(mapOf("minConfidence" to 0.1))
        assertEquals(listOf("Other Expenses"), pending().map { it["suggestedSubcategoryName"] })
        // there is no such subcategory: confirming it is refused and the candidate stays undecided
        val fallback = pending().single()["id"]
        assertEquals("Subcategory not found: Other Expenses", post("/api/staging/categorization/confirm", mapOf("candidateId" to fallback), status = 400)["error"])
        assertEquals(listOf(fallback), pending().map { it["id"] })
    }

    @Test
    fun `rules are learned from categorized transactions and listed as LLM-generated`() {
        staged()
        // The five WOOLWORTHS METRO expenses in subcategory 1 meet minTransactions 5 and give
        // exactly one rule.
        val learned = post("/api/categorization/v3/learn", mapOf("minTransactions" to 5))
        val rule = learned.list("rules").single()
        assertEquals(listOf("1", 0.95, "SUGGESTED", 5), listOf(rule["subcategory"], rule["confidence"], rule["status"], rule["trainingSize"]))
        // The learned rule appears in the LLM-generated list only after a reload.
        post("/api/categorization/v3/rules/reload")
        val listed = client.get().uri("/api/categorization/v3/rules/llm-generated").exchange()
            .expectBody(List::class.java).returnResult().responseBody!!.map { it as Map<*, *> }.single { it["id"] == rule["id"] }
        @Suppress("UNCHECKED_CAST")
        val criterion = ((listed["conditions"] as Map<String, Any>)["criteria"] as List<Map<String, Any>>).single()
        // The criterion's values are the description's words in lower case.
        assertEquals(listOf("woolworths", "metro"), criterion["values"])
        // With only five examples, a threshold of six generates no rules.
        assertEquals(0, post("/api/categorization/v3/learn", mapOf("minTransactions" to 6))["rulesGenerated"])
    }

    @Test
    fun `settings are read and changed, and the providers' model lists come from the configured servers`() {
        assertEquals("http://localhost:11501", get("/api/settings").obj("llm").obj("providers").obj("ollama")["baseUrl"])
        assertEquals(mapOf("strategy" to "RULES_WITH_LLM_FALLBACK"), get("/api/settings/categorization"))
        // Reloading reports the rule count from the restored rule files.
        assertEquals(2, post("/api/settings/categorization/reload-rules")["rulesCount"])
        assertEquals("ollama", post("/api/settings/llm/test").obj("operations").obj("categorization")["provider"])

        // OllamaClient sorts the model list by name, so meta-llama comes before openai.
        assertEquals(listOf("meta-llama/stub-echo", "openai/stub-echo"), get("/api/settings/llm/providers/ollama/models").list("models").map { it["id"] })
        // Without an API key, the OpenRouter model list is refused with a 400.
        assertEquals("OpenRouter API key not configured", get("/api/settings/llm/providers/openrouter/models", status = 400)["error"])

        val updated = put("/api/settings/llm", mapOf(
            "operations" to mapOf("similarityQuery" to mapOf("provider" to "openrouter", "model" to "openai/stub-echo")),
            "providers" to mapOf("openrouter" to mapOf("apiKey" to "sk-or-test-12345678"))))
        // The stored key comes back masked, with only its last eight characters shown.
        assertEquals("***12345678", updated.obj("settings").obj("providers").obj("openrouter")["apiKey"])
        assertEquals("openrouter", get("/api/settings/llm").obj("operations").obj("similarityQuery")["provider"])
        // The OpenRouter list is not sorted by name, so here openai comes first.
        assertEquals(listOf("openai/stub-echo", "meta-llama/stub-echo"), get("/api/settings/llm/providers/openrouter/models").list("models").map { it["id"] })

        // Nothing listens on port 1, so fetching the Ollama models fails and answers 400.
        put("/api/settings/llm", mapOf("providers" to mapOf("ollama" to mapOf("baseUrl" to "http://localhost:1"))))
        assertEquals(false, get("/api/settings/llm/providers/ollama/models", status = 400)["success"])
    }

    @Test
    fun `the clients send chat requests in their provider's shape and read the reply`() = runBlocking {
        val system = "Generate a SIMILAR TO pattern"
        // With a system prompt, the reply is a pattern built from the description's words.
        assertEquals("%aldi%stores%", ollama.complete("Transaction Description: \"ALDI STORES 42\"", system, "m"))
        // Without an API key set, the OpenRouter client throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { openRouter.complete("x", system, "m") } }
        llmConfig.providers.openrouter.apiKey = "sk-test"
        assertEquals("%coles%express%", openRouter.complete("Transaction Description: \"COLES EXPRESS\"", system, "openai/stub-echo"))
        // Without a system prompt, the reply echoes the prompt.
        assertEquals("Stub reply to: hello", ollama.complete("hello", null, "m"))
    }
}
