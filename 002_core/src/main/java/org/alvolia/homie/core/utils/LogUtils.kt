/*
 * Gives every object a log property that asks SLF4J for a logger named after its runtime class on
 * each access.
 */
package org.alvolia.homie.core.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val Any.log: Logger
    get() {
        return LoggerFactory.getLogger(this.javaClass)
    }
