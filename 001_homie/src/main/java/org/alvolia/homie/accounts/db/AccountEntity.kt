package org.alvolia.homie.accounts.db

import java.math.BigDecimal
import java.time.LocalDate
import org.alvolia.homie.accounts.AccountType
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id marks a row not yet saved, so save inserts it. ownerIds sits outside the constructor,
 * so copy(), equals() and hashCode() ignore it, and copies start with an empty list.
 */
@Table("accounts")
data class AccountEntity(
    @Id val id: Long? = null,
    val name: String,
    @Column("account_number") val accountNumber: String? = null,
    val type: AccountType,
    val currency: String,
    val balance: BigDecimal,
    @Column("initial_balance") val initialBalance: BigDecimal,
    val description: String? = null,
    val color: String? = null,
    val icon: String? = null,
    @Column("is_active") val isActive: Boolean = true,
    @Column("display_order") val displayOrder: Int = 0,
    @Column("open_at") val openAt: LocalDate,
    @Column("closed_at") val closedAt: LocalDate? = null
) {
    // Owners are joined, not stored on 'accounts' table directly
    // Transient annotation tells Spring Data R2DBC to ignore this property (not map to column)
    @Transient var ownerIds: List<Long> = emptyList()
}
