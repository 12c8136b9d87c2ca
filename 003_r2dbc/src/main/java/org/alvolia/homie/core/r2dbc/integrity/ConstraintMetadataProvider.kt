/*
 * Supplies ConstraintMetadata entries as a map keyed by string.
 */
package org.alvolia.homie.core.r2dbc.integrity

interface ConstraintMetadataProvider {
    fun constraintMetadata(): Map<String, ConstraintMetadata>
}
