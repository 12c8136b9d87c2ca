/*
 * Default name-based deletes that pass straight through to the repository.
 */
package org.alvolia.homie.core.r2dbc.persistence

interface NamedEntityService<D, E : Any, ID : Any> {
    val repo: NamedRepository<E, ID>

    suspend fun deleteByName(name: String) {
        repo.deleteByName(name)
    }

    /**
     * Deletes the rows whose name is in names.
     */
    suspend fun deleteAllByNameIn(names: Iterable<String>) {
        repo.deleteAllByNameIn(names)
    }

}
