/*
 * Holds a read-only map from string keys to Concept instances.
 */
package org.alvolia.homie.core.structural

data class ConceptRegistry(
    val concepts: Map<String, Concept>
)
