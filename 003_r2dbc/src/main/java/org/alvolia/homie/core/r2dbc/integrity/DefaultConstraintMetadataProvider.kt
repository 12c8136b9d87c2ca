/*
 * Spring component that returns an empty map; the class is open, so a subclass can supply entries.
 */
package org.alvolia.homie.core.r2dbc.integrity

import org.springframework.stereotype.Component

@Component
open class DefaultConstraintMetadataProvider : ConstraintMetadataProvider {
    override fun constraintMetadata(): Map<String, ConstraintMetadata> = emptyMap()
}
