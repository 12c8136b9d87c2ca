/*
 * Holds an account update whose every field is nullable and defaults to null, so callers may set
 * just some.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Being a data class, it compares by value and offers copy.
 */
data class UpdateAccountRequest(
    val id: Long? = null,
    val name: String? = null,
    val accountNumber: String? = null,
    val type: String? = null,
    val currency: String? = null,
    val initialBalance: BigDecimal? = null,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val isActive: Boolean? = null,
    val displayOrder: Int? = null,
    val ownerIds: List<Long>? = null,
    // Temporal fields
    val openAt: LocalDate? = null,
    val closedAt: LocalDate? = null
)
