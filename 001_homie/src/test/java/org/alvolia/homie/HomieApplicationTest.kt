/*
 * Checks that the application context starts and that, with the database just emptied, the owners
 * list answers with no entries and a count of 0.
 */
package org.alvolia.homie

import org.junit.jupiter.api.Test

class HomieApplicationTest : ApiTestBase() {

    @Test
    fun `the program starts and lists no owners`() {
        client.get().uri("/api/owners").exchange()
            .expectStatus().isOk
            .expectBody()
            .jsonPath("$.owners").isEmpty
            .jsonPath("$.count").isEqualTo(0)
    }
}
