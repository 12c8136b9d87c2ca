/*
 * Fans one ActionResult out to every delegate publisher, calling them one after another on the
 * caller's thread.
 */
package org.alvolia.homie.core.r2dbc.structural

import org.alvolia.homie.core.stream.SyncEventPublisher
import org.alvolia.homie.core.structural.ActionResult

/**
 * Publisher delegating to all registered SyncEventPublisher beans.
 */
class CompositeSyncEventPublisher(
    private val delegates: List<SyncEventPublisher>
) : SyncEventPublisher {
    override fun publish(result: ActionResult) {
        // Delegates run in list order, and an exception from one propagates out of forEach, so the
        // publishers after it are skipped.
        delegates.forEach { it.publish(result) }
    }
}
