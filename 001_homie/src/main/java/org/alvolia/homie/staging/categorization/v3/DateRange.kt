package org.alvolia.homie.staging.categorization.v3

import java.time.Instant

/**
 * A date range with start and end dates.
 *
 * @property start Start date
 * @property end End date
 */
data class DateRange(
    val start: Instant,
    val end: Instant
)
