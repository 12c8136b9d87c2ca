/*
 * Bundles a type label and its total with breakdown lists per category and per subcategory.
 */
package org.alvolia.homie.analytics

import java.math.BigDecimal

data class CategoryBreakdownResponse(
    val type: String,
    val total: BigDecimal,
    val byCategory: List<CategoryData>,
    val bySubcategory: List<SubcategoryData>
)
