/*
 * Runs the whole program on a random port, and before each test builds a WebTestClient bound to
 * that port and empties the database. Tests drive the API through call and its get/post/put/delete
 * shortcuts, which check the status and return the JSON body as a map. ledger builds the chain of
 * owner, bucket, category, subcategory and account that most tests start from. upload and
 * uploadBankCsv send multipart files, eventually polls for rows written in the background, and
 * obj, list and num cast values read from the body maps.
 */
package org.alvolia.homie

import java.io.File
import kotlinx.coroutines.reactive.awaitSingle
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.client.MultipartBodyBuilder
import org.springframework.web.reactive.function.BodyInserters
import org.springframework.http.HttpMethod
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.test.web.reactive.server.WebTestClient

/** Starts the whole program on a random port against the test database, emptied before each test. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ApiTestBase {
    companion object {
        /**
         * The column header placed in front of every row list that uploadBankCsv sends.
         */
        const val BANK_CSV_HEADER = "transaction_id,description,user_description,amount,currency,transaction_date,posted_date," +
            "account_number,account_name,credit_debit,transaction_type,provider_name,merchant_name,budget_category,category_name,user_tags,notes,included"
    }

    /**
     * Filled in by Spring with the port the server chose.
     */
    @LocalServerPort
    private var port: Int = 0

    @Autowired
    lateinit var db: DatabaseClient

    lateinit var client: WebTestClient

    @BeforeEach
    fun resetDatabase() {
        // Bound to the real HTTP port, so requests pass through the full server rather than a
        // mock.
        client = WebTestClient.bindToServer().baseUrl("http://localhost:$port").build()
        runBlocking {
            // RESTART IDENTITY resets the sequences, so ids start at 1 in every test; tests rely
            // on this when they post literal ids such as categoryId 1. CASCADE also empties any
            // table that references the listed ones.
            db.sql(
                "TRUNCATE owners, buckets, categories, subcategories, accounts, account_owners, transactions, " +
                    "staging_transaction, categorization_candidate, pairing_candidate, core_events, core_file, core_job " +
                    "RESTART IDENTITY CASCADE"
            ).fetch().rowsUpdated().awaitSingle()
        }
    }

    /** Sends a JSON request, checks the status and returns the JSON body as a map. */
    fun call(method: HttpMethod, uri: String, body: Any? = null, status: Int = 200): Map<String, Any?> {
        val spec = client.method(method).uri(uri)
        // Without a body, the request is sent with no bodyValue at all.
        val response = (if (body != null) spec.bodyValue(body) else spec).exchange()
            .expectStatus().isEqualTo(status)
            .expectBody(object : ParameterizedTypeReference<Map<String, Any?>>() {})
            .returnResult().responseBody
        // An empty response body becomes an empty map instead of null.
        return response ?: emptyMap()
    }

    /** Uploads [bytes] as the multipart part "file". */
    fun upload(uri: String, bytes: ByteArray, status: Int = 200, fileName: String = "upload.json.gz"): Map<String, Any?> {
        val parts = MultipartBodyBuilder().apply {
            // The anonymous ByteArrayResource overrides getFilename so that the part carries a
            // file name, which a plain ByteArrayResource does not supply.
            part("file", object : ByteArrayResource(bytes) { override fun getFilename() = fileName })
        }.build()
        // Unlike call, an empty response body here fails through the !! operator.
        return client.post().uri(uri).body(BodyInserters.fromMultipartData(parts)).exchange()
            .expectStatus().isEqualTo(status)
            .expectBody(object : ParameterizedTypeReference<Map<String, Any?>>() {}).returnResult().responseBody!!
    }

    /** Uploads [rows] as a bank CSV under the export header that CSVParser reads. */
    fun uploadBankCsv(vararg rows: String) =
        upload("/api/staging/transactions/upload", (listOf(BANK_CSV_HEADER) + rows).joinToString("\n").toByteArray(), fileName = "bank.csv")

    /** Puts back the shipped rule files (the program writes to its working directory's copy) and reloads the v2 and v3 rules. */
    fun restoreRuleFiles() {
        // Copies the data tree from ../classes/data, relative to the working directory, over
        // src/main/resources/data, overwriting files that already exist. Both reload endpoints are
        // then called so that the running program reads the copied files again.
        File("../classes/data").copyRecursively(File("src/main/resources/data"), overwrite = true)
        post("/api/categorization/v3/rules/reload")
        post("/api/settings/categorization/reload-rules")
    }

    fun get(uri: String, status: Int = 200) = call(HttpMethod.GET, uri, null, status)
    fun post(uri: String, body: Any? = null, status: Int = 200) = call(HttpMethod.POST, uri, body, status)
    fun put(uri: String, body: Any? = null, status: Int = 200) = call(HttpMethod.PUT, uri, body, status)
    fun delete(uri: String, body: Any? = null, status: Int = 200) = call(HttpMethod.DELETE, uri, body, status)

    /** Owner, bucket, category, subcategory and an account with [initialBalance]; returns (accountId, subcategoryId). */
    fun ledger(initialBalance: Int = 100, accountNumber: String = "111111"): Pair<Long, Long> {
        val ownerId = post("/api/owners", mapOf("name" to "Ann"))["id"]
        val bucketId = post("/api/buckets", mapOf("name" to "Living"))["id"]
        val categoryId = post("/api/categories", mapOf("bucketId" to bucketId, "name" to "Food"))["id"]
        val subcategoryId = post("/api/subcategories", mapOf("categoryId" to categoryId, "name" to "Groceries"))["id"]
        val accountId = post(
            "/api/accounts",
            mapOf("name" to "Everyday $accountNumber", "accountNumber" to accountNumber, "type" to "EVERYDAY",
                "initialBalance" to initialBalance, "ownerIds" to listOf(ownerId))
        )["id"]
        // Ids come back as JSON numbers of whatever type Jackson picked, so they are converted
        // through Number. In an emptied database every entity created here gets id 1.
        return (accountId as Number).toLong() to (subcategoryId as Number).toLong()
    }

    /** The event log is written in the background: reads [query] until it finds something, for up to five seconds. */
    fun <T : Collection<*>> eventually(query: suspend () -> T): T = runBlocking {
        // One query runs before the loop and up to 50 more follow at 100 ms intervals, so at most
        // 51 queries over about five seconds. The last result is returned even if it is empty, and
        // the caller's assertion reports the failure.
        var found = query()
        repeat(50) { if (found.isNotEmpty()) return@runBlocking found; Thread.sleep(100); found = query() }
        found
    }

    /**
     * Unchecked cast: a missing key, or a value of another type, fails with an exception when the
     * value is cast.
     */
    @Suppress("UNCHECKED_CAST")
    fun Map<String, Any?>.obj(key: String) = this[key] as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    fun Map<String, Any?>.list(key: String) = this[key] as List<Map<String, Any?>>

    /**
     * Any JSON number becomes a Double, so assertions compare against values such as 30.0 whatever
     * type Jackson produced.
     */
    fun Map<String, Any?>.num(key: String) = (this[key] as Number).toDouble()
}
