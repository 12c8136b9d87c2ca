/*
 * Bundles a name with a list of EventPattern values and a list of ActionTemplate values as one
 * immutable value.
 */
package org.alvolia.homie.core.structural

data class Synchronization(val name: String, val whenPatterns: List<EventPattern>, val thenActions: List<ActionTemplate>)
