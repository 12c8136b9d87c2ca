/*
 * Describes a model by id and name, with an optional description.
 */
package org.alvolia.homie.llm

data class ModelInfo(
    val id: String,
    val name: String,
    val description: String?
)
