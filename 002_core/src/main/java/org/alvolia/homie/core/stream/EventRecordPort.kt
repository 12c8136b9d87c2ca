/*
 * Read and write persistence port for event records, keyed by string ids.
 */
package org.alvolia.homie.core.stream

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

interface EventRecordPort : ReadPort<EventRecord, String>, WritePort<EventRecord, String>
