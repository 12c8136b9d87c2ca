package org.alvolia.homie.staging.categorization.v2

/** Métadonnées optionnelles. */
data class Metadata(
    val created: String? = null,
    val description: String? = null,
    val tags: List<String>? = null
)
