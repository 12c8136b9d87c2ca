/*
 * An immutable account record that holds its current and initial balances as BigDecimal, its
 * currency and the ids of its owners.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate

data class Account(
    val id: Long = 0,
    val name: String,
    val accountNumber: String? = null,
    val type: AccountType,
    val currency: String,
    val balance: BigDecimal,
    val initialBalance: BigDecimal,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val isActive: Boolean = true,
    val displayOrder: Int = 0,
    val ownerIds: List<Long>,
    val openAt: LocalDate,
    val closedAt: LocalDate? = null,
)
