/*
 * Reads the current time as epoch milliseconds, whole epoch seconds truncated by integer division,
 * or an Instant.
 */
package org.alvolia.homie.core.utils

import java.time.Instant

object Clock {
    fun nowInMillis(): Long = System.currentTimeMillis()
    fun nowInSeconds(): Long = nowInMillis() / 1000L
    fun now(): Instant = Instant.now()
}
