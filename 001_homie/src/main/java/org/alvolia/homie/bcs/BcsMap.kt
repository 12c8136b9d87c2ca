/*
 * Root of the three-level tree of buckets, categories and subcategories, empty when built with no
 * arguments.
 */
package org.alvolia.homie.bcs

data class BcsMap(val buckets: List<BcsBucket> = emptyList())
