package org.alvolia.homie.core.structural

/**
 * Builder for constructing Synchronization configurations.
 */
class SyncBuilder(private val name: String) {
    private val patterns = mutableListOf<EventPattern>()
    private val actions = mutableListOf<ActionTemplate>()

    /**
     * Add a completion pattern to match action results.
     */
    fun whenCompletion(
        concept: String,
        action: String,
        alias: String,
        condition: (ActionResult) -> Boolean = { true }
    ) {
        // Patterns keep call order, and duplicate aliases are not rejected here.
        patterns.add(EventPattern(concept, action, alias, condition))
    }

    /**
     * Define a downstream action to invoke when the pattern matches.
     */
    fun thenInvoke(
        concept: String,
        action: String,
        args: suspend (SyncContext, MatchScope) -> Map<String, Any?>
    ) {
        actions.add(ActionTemplate(concept, action, args))
    }

    /**
     * Build the Synchronization configuration.
     */
    fun build(): Synchronization {
        // Copies both lists, so later whenCompletion or thenInvoke calls leave this
        // Synchronization unchanged.
        return Synchronization(name, patterns.toList(), actions.toList())
    }
}
