/*
 * Contract that receives an ActionResult to publish; delivery is left to implementers.
 */
package org.alvolia.homie.core.stream

import org.alvolia.homie.core.structural.ActionResult

interface SyncEventPublisher {
    fun publish(result: ActionResult)
}
