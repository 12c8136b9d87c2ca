package org.alvolia.homie.core.structural

/**
 * DSL function to create a Synchronization configuration.
 */
fun sync(name: String, block: SyncBuilder.() -> Unit): Synchronization {
    val b = SyncBuilder(name)
    // The block must finish all its builder calls before build() copies the lists.
    b.block()
    return b.build()
}
