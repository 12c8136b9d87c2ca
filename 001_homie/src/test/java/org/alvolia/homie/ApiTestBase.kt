package org.alvolia.homie

import kotlinx.coroutines.reactive.awaitSingle
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.r2dbc.core.DatabaseClient
import org.springframework.test.web.reactive.server.WebTestClient

/** Starts the whole program on a random port against the test database, emptied before each test. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ApiTestBase {
    @LocalServerPort
    private var port: Int = 0

    @Autowired
    lateinit var db: DatabaseClient

    lateinit var client: WebTestClient

    @BeforeEach
    fun resetDatabase() {
        client = WebTestClient.bindToServer().baseUrl("http://localhost:$port").build()
        runBlocking {
            db.sql(
                "TRUNCATE owners, buckets, categories, subcategories, accounts, account_owners, transactions, " +
                    "staging_transaction, categorization_candidate, pairing_candidate, core_events, core_file, core_job " +
                    "RESTART IDENTITY CASCADE"
            ).fetch().rowsUpdated().awaitSingle()
        }
    }
}
