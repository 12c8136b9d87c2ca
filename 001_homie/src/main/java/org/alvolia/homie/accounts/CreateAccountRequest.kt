package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Request to create a new account.
 */
data class CreateAccountRequest(
    val name: String,
    val accountNumber: String? = null,
    val type: String,
    val currency: String = "USD",
    val initialBalance: BigDecimal = BigDecimal.ZERO,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val isActive: Boolean = true,
    val displayOrder: Int = 0,
    val ownerIds: List<Long>,
    val openAt: LocalDate? = null     // Account opening date
)
