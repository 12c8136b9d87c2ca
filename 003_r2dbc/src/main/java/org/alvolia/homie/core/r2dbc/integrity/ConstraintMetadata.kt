/*
 * Optional labels and the schema and table tied to one constraint.
 */
package org.alvolia.homie.core.r2dbc.integrity

data class ConstraintMetadata(
    val fieldLabel: String? = null,
    val resourceLabel: String? = null,
    val schema: String? = null,
    val table: String? = null
)
