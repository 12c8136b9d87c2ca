/*
 * Holds the input for moving an amount between two accounts; date, description and notes default
 * to null when left out.
 */
package org.alvolia.homie.transactions

import java.math.BigDecimal
import java.time.LocalDate

data class CreateTransferRequest(
    val fromAccountId: Long,
    val toAccountId: Long,
    val amount: BigDecimal,
    val date: LocalDate? = null,
    val description: String? = null,
    val notes: String? = null
)
