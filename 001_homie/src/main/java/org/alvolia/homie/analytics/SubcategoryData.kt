/*
 * Describes spending for one subcategory: amount, share as a Double percentage, and transaction
 * count.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class SubcategoryData(
    val subcategoryId: Long,
    val subcategoryName: String,
    val categoryName: String,
    val color: String,
    val amount: BigDecimal,
    val percentage: Double,
    val transactionCount: Int
)
