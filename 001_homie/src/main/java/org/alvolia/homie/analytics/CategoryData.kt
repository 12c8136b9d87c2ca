/*
 * Holds one category's breakdown row: its id, name and display color, its amount, its percentage
 * share and its transaction count.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class CategoryData(
    val categoryId: Long,
    val categoryName: String,
    val color: String,
    val amount: BigDecimal,
    val percentage: Double,
    val transactionCount: Int
)
