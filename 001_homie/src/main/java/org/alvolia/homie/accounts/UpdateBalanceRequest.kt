/*
 * Pairs an account id with a new balance; neither may be null.
 */
package org.alvolia.homie.accounts

import java.math.BigDecimal

data class UpdateBalanceRequest(
    val id: Long,
    val balance: BigDecimal
)
