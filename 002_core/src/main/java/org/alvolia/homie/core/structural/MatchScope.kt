package org.alvolia.homie.core.structural

/**
 * Scope for querying matched context in synchronization then-actions.
 */
class MatchScope(
    private val resultsByAlias: Map<String, ActionResult>
) {
    /**
     * An unmatched alias throws IllegalStateException; out() returns null only for a missing key.
     */
    fun result(alias: String): ActionResult =
        resultsByAlias[alias] ?: error("No result for alias '$alias'")

    fun out(alias: String, key: String): Any? =
        result(alias).output[key]
}
