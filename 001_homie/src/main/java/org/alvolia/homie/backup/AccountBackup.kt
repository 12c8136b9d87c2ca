/*
 * Holds one account's fields, with BigDecimal balances and LocalDate dates, for Jackson backup;
 * closedAt stays null while open.
 */
package org.alvolia.homie.backup

import com.fasterxml.jackson.annotation.JsonProperty
import java.math.BigDecimal
import java.time.LocalDate

/**
 * JsonProperty keeps the key isActive, since Jackson would otherwise name the isActive getter
 * active.
 */
data class AccountBackup(
    val id: Long,
    val name: String,
    val accountNumber: String?,
    val type: String,
    val currency: String,
    val balance: BigDecimal,
    val initialBalance: BigDecimal,
    val description: String?,
    val color: String?,
    val icon: String?,
    @JsonProperty("isActive") val isActive: Boolean,
    val displayOrder: Int,
    val openAt: LocalDate,
    val closedAt: LocalDate?
)
