/*
 * Adds a suspending upsert to the event record port for storing records.
 */
package org.alvolia.homie.core.r2dbc.stream

import org.alvolia.homie.core.stream.EventRecord
import org.alvolia.homie.core.stream.EventRecordPort

interface R2dbcEventRecordPort: EventRecordPort {

    suspend fun upsert(eventRecord: EventRecord)
}
