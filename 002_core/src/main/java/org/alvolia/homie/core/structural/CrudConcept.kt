/*
 * Adds create, update and delete action handlers on top of BaseConcept's onAction, each bound to a
 * request key and to a class passed to the constructor. Every handler runs the supplied suspend
 * function and reports success with a fixed output map. Any thrown error goes to
 * failureFromException with a phase label and the request as payload.
 */
package org.alvolia.homie.core.structural

import kotlin.reflect.KClass

abstract class CrudConcept<C : Any, U : Any, ID : Any, O : Any>(
    name: String,
    private val createClass: KClass<C>,
    private val updateClass: KClass<U>,
    private val idClass: KClass<ID>,
    errorClassification: BaseConcept.(Throwable) -> ConceptErrorDescriptor? = { null }
) : BaseConcept(name, errorClassification) {

    protected fun registerCreate(
        actionName: String = "create",
        requestKey: String = "request",
        handler: suspend (C) -> O
    ) {
        onAction(actionName, requestKey, createClass) { invocation, req ->
            try {
                val out = handler(req)
                // The output holds the handler's result under "entity" and the input under
                // "request", whatever requestKey was.
                success(invocation, mapOf("entity" to out, "request" to req))
            } catch (e: Throwable) {
                // The phase string marks which CRUD step failed, and the request itself is
                // attached as payload.
                failureFromException(invocation, e, phase = "processing:create", payload = req)
            }
        }
    }

    protected fun registerUpdate(
        actionName: String = "update",
        requestKey: String = "request",
        handler: suspend (U) -> O
    ) {
        onAction(actionName, requestKey, updateClass) { invocation, req ->
            try {
                val out = handler(req)
                success(invocation, mapOf("entity" to out, "request" to req))
            } catch (e: Throwable) {
                failureFromException(invocation, e, phase = "processing:update", payload = req)
            }
        }
    }

    // Delete passes only the id, so its success output carries "deletedId" instead of an entity.
    protected fun registerDelete(
        actionName: String = "delete",
        requestKey: String = "id",
        handler: suspend (ID) -> Unit
    ) {
        onAction(actionName, requestKey, idClass) { invocation, id ->
            try {
                handler(id)
                success(invocation, mapOf("deletedId" to id))
            } catch (e: Throwable) {
                failureFromException(invocation, e, phase = "processing:delete", payload = id)
            }
        }
    }
}
