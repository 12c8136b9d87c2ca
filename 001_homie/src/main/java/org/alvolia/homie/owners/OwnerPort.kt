/*
 * Owner persistence port that combines read and write access with restoring an owner with its id.
 */
package org.alvolia.homie.owners

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

interface OwnerPort : ReadPort<Owner, Long>, WritePort<Owner, Long> {
    suspend fun restoreWithId(owner: Owner): Owner
}
