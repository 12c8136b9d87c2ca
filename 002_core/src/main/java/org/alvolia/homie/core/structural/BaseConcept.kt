/*
 * Runs action invocations through typed handlers registered by action name and turns errors into
 * failed results. Subclasses register handlers through onAction. handle looks up the handler by
 * invocation name, reads the request from the input map under that handler's key, checks the
 * request's runtime type and then calls the handler. A missing handler, a missing request or a
 * wrong type each yields one failed COMPLETION result, not an exception. wrap and
 * failureFromException pass thrown exceptions through classifyException to build a failure with
 * error details in its output.
 */
package org.alvolia.homie.core.structural

import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

abstract class BaseConcept(
    final override val name: String,
    private val errorClassification: (BaseConcept, Throwable) -> ConceptErrorDescriptor? = { _, _ -> null }
) : Concept {
    private data class TypedActionHandler<R : Any>(
        val requestKey: String,
        val requestType: KClass<R>,
        val handler: suspend (ActionInvocation, R) -> List<ActionResult>
    )

    // Keyed by action name, so registering the same name again replaces the earlier handler.
    private val handlers = mutableMapOf<String, TypedActionHandler<*>>()

    protected fun <R : Any> onAction(
        actionName: String,
        requestKey: String,
        requestType: KClass<R>,
        handler: suspend (ActionInvocation, R) -> List<ActionResult>
    ) {
        handlers[actionName] = TypedActionHandler(requestKey, requestType, handler)
    }

    // Reified overload takes R::class, so callers need not pass the KClass. The request key
    // defaults to "request".
    protected inline fun <reified R : Any> onAction(
        actionName: String,
        requestKey: String = "request",
        noinline handler: suspend (ActionInvocation, R) -> List<ActionResult>
    ) {
        onAction(actionName, requestKey, R::class, handler)
    }

    override suspend fun handle(invocation: ActionInvocation): List<ActionResult> {
        val handler = handlers[invocation.name] ?: return unknownAction(invocation)
        // The star-projected entry is treated as TypedActionHandler<Any> so its handler can be
        // called. The isInstance check below runs before that call.
        @Suppress("UNCHECKED_CAST")
        val typed = handler as TypedActionHandler<Any>
        // A key mapped to null also counts as missing, because the elvis operator fires on null.
        // For example, input {"request": null} gives MISSING_REQUEST_BODY.
        val requestValue = invocation.input[typed.requestKey] ?: return missingRequestBody(invocation, typed.requestKey)
        if (!typed.requestType.isInstance(requestValue)) {
            // For example, a handler registered for String that receives an Int fails with
            // "Expected [kotlin.String], got 'kotlin.Int'".
            return invalidRequestType(invocation, listOf(typed.requestType), requestValue::class)
        }
        val typedRequest = typed.requestType.cast(requestValue)
        return typed.handler(invocation, typedRequest)
    }

    // Subclasses of these exceptions, such as NumberFormatException, match the first branches.
    // Only other exceptions reach the errorClassification given to the constructor. A null result
    // from it falls back to TECHNICAL with code UNEXPECTED_ERROR.
    protected open fun classifyException(e: Throwable): ConceptErrorDescriptor {
        return when (e) {
            is IllegalArgumentException -> ConceptErrorDescriptor(
                type = ActionErrorType.VALIDATION,
                code = "INVALID_ARGUMENT",
                message = e.message ?: "Invalid argument"
            )
            is IllegalStateException -> ConceptErrorDescriptor(
                type = ActionErrorType.BUSINESS_RULE,
                code = "ILLEGAL_STATE",
                message = e.message ?: "Illegal state"
            )
            else -> errorClassification(this, e)
                ?: ConceptErrorDescriptor(
                    type = ActionErrorType.TECHNICAL,
                    code = "UNEXPECTED_ERROR",
                    message = e.message ?: e.toString()
                )
        }
    }

    protected fun failureFromException(
        invocation: ActionInvocation,
        e: Throwable,
        phase: String,
        payload: Any? = null
    ): List<ActionResult> {
        if (e is CancellationException) throw e // a cancelled handler is not a failed action
        val classification = classifyException(e)
        // payloadType is null when there is no payload. exceptionType records the concrete class,
        // not the classified type.
        val output = mapOf(
            "error" to classification.message,
            "errorPhase" to phase,
            "exceptionType" to e::class.qualifiedName,
            "payloadType" to payload?.let { it::class.qualifiedName },
            "payload" to payload
        )
        return listOf(
            ActionResult(
                concept = name,
                name = invocation.name,
                type = ActionType.COMPLETION,
                output = output
            ).withFailure(classification.type, classification.code, classification.message)
        )
    }

    // block does not suspend and runs with this concept as its receiver.
    protected fun wrap(
        invocation: ActionInvocation,
        phase: String,
        payload: Any? = null,
        block: BaseConcept.() -> List<ActionResult>
    ): List<ActionResult> = try {
        block()
    } catch (e: Exception) {
        failureFromException(invocation, e, phase, payload)
    }

    // Open, so subclasses can treat unregistered action names differently.
    protected open fun unknownAction(invocation: ActionInvocation): List<ActionResult> {
        return listOf(
            ActionResult(name, invocation.name, ActionType.COMPLETION)
                .withFailure(
                    errorType = ActionErrorType.BUSINESS_RULE,
                    code = "UNKNOWN_ACTION",
                    message = "Unknown action '${invocation.name}' for concept '$name'"
                )
        )
    }

    protected fun missingRequestBody(
        invocation: ActionInvocation,
        key: String,
        code: String = "MISSING_REQUEST_BODY",
        message: String = "Missing request body for key '$key'"
    ): List<ActionResult> {
        return listOf(
            ActionResult(name, invocation.name, ActionType.COMPLETION)
                .withFailure(ActionErrorType.VALIDATION, code, message)
        )
    }

    protected fun invalidRequestType(
        invocation: ActionInvocation,
        expected: List<KClass<*>>,
        actual: KClass<*>,
        code: String = "INVALID_REQUEST_TYPE",
        message: String = "Invalid request type. Expected [${expected.joinToString(" | ") { it.qualifiedName.orEmpty() }}], got '${actual.qualifiedName}'"
    ): List<ActionResult> {
        return listOf(
            ActionResult(name, invocation.name, ActionType.COMPLETION)
                .withFailure(ActionErrorType.VALIDATION, code, message)
        )
    }

    protected fun success(
        invocation: ActionInvocation,
        output: Map<String, Any?> = emptyMap()
    ): List<ActionResult> {
        return listOf(
            ActionResult(name, invocation.name, ActionType.COMPLETION, output)
                .withStatus(ActionStatus.SUCCESS)
        )
    }

    // Unlike failureFromException, this does no classification. It always reports VALIDATION and
    // puts the Throwable itself under "error". The default message prints "null" when e.message is
    // null.
    protected fun processingError(
        invocation: ActionInvocation,
        e: Throwable,
        code: String = "PROCESSING_ERROR",
        message: String = "Error while processing '${invocation.name}' on concept '$name': ${e.message}"
    ): List<ActionResult> {
        return listOf(
            ActionResult(name, invocation.name, ActionType.COMPLETION, mapOf("error" to e))
                .withFailure(ActionErrorType.VALIDATION, code, message)
        )
    }

}
