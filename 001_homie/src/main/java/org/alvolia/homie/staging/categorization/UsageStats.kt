/*
 * Mutable usage record whose count starts at zero and timestamp at null.
 */
package org.alvolia.homie.staging.categorization

import java.time.Instant

data class UsageStats(
    var matchCount: Int = 0,
    var lastMatched: Instant? = null
)
