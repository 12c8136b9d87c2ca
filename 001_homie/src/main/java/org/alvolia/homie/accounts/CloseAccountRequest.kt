package org.alvolia.homie.accounts

import java.time.LocalDate

/**
 * Request to close an account.
 */
data class CloseAccountRequest(
    val id: Long,
    val closedAt: LocalDate? = null
)
