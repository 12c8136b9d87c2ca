/*
 * Same adapter as BaseCRUDService, but it needs a NamedRepository, so name-based deletes come with
 * it.
 */
package org.alvolia.homie.core.r2dbc.persistence

open class BaseNamedCRUDService<D, E : Any, ID : Any>(
    override val repo: NamedRepository<E, ID>,
    override val mapper: Mapper<D, E>,
    val fnId: (domain: D) -> ID,
    val onUpdate: (entity: E, domain: D) -> E
) : ReadNamedEntityService<D, E, ID>, EntityService<D, E, ID>, NamedEntityService<D, E, ID> {
    override fun retrieveId(domain: D): ID = fnId(domain)
    /**
     * onUpdate does the job that updateEntity does in BaseCRUDService.
     */
    override fun applyUpdate(entity: E, domain: D): E = onUpdate(entity, domain)
}
