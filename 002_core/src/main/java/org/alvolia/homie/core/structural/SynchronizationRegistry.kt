/*
 * Wraps a list of Synchronization values in one value, keeping their order and any duplicates as
 * given.
 */
package org.alvolia.homie.core.structural

data class SynchronizationRegistry(val synchronizations: List<Synchronization>)
