/*
 * Closed set of integrity errors that callers can catch and match on. Each subclass builds its
 * user-facing message inside the superclass constructor call from the field, value, label or
 * detail it receives. It also keeps those raw pieces as properties for handlers that need more
 * than the message. Because the class is sealed, a when over it can be exhaustive without an else
 * branch.
 */
package org.alvolia.homie.core.r2dbc.integrity

/**
 * The message is fixed at construction; detail defaults to an empty string, and value is null for
 * the not-null, check and generic cases.
 */
sealed class IntegrityViolationException(
    override val message: String,
    override val cause: Throwable? = null,
    val field: String? = null,
    val value: String? = null,
    val constraint: String? = null,
    val detail: String = "",
    val metadata: ConstraintMetadata? = null
) : RuntimeException(message, cause) {

    protected fun buildMeta(): String =
        metadata?.let { "[${it.schema}:${it.table}]" } ?: ""

    class DuplicateKey(
        field: String?,
        value: String?,
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        buildMessage(field, value, metadata?.resourceLabel),
        cause,
        field,
        value,
        constraint,
        detail,
        metadata
    ) {
        /**
         * The helper sits in the companion so it can run in the superclass constructor argument
         * before the instance exists.
         */
        companion object {
            private fun buildMessage(field: String?, value: String?, resourceLabel: String?): String {
                val res = resourceLabel ?: "resource"
                return when {
                    field != null && value != null ->
                        "A $res with $field = '$value' already exists."
                    field != null ->
                        "A $res already exists with a value for field '$field'."
                    else ->
                        "This $res already exists."
                }
            }
        }
    }

    class ForeignKeyViolation(
        field: String?,
        value: String?,
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        buildMessage(field, detail),
        cause,
        field,
        value,
        constraint,
        detail,
        metadata
    ) {
        companion object {
            /**
             * Keywords in the detail, matched case-insensitively, win over the field fallback; a
             * schema and table prefix added by the factory does not stop the match.
             */
            private fun buildMessage(field: String?, detail: String): String {
                val baseField = field ?: "this resource"
                return when {
                    // A detail containing "is not present" means the referenced row is missing,
                    // while "still referenced" signals a blocked delete.
                    detail.contains("is not present", true) ->
                        "The reference associated with $baseField points to a non-existing resource."
                    detail.contains("still referenced", true) ->
                        "This resource cannot be deleted because it is still referenced."
                    field != null ->
                        "Foreign key violation on field '$field'."
                    else ->
                        "Foreign key violation."
                }
            }
        }
    }

    /**
     * The value is always passed up as null, so only the field name shapes the message.
     */
    class NotNullViolation(
        field: String?,
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        if (field != null)
            "The field '$field' is required."
        else
            "A required field is missing.",
        cause,
        field,
        null,
        constraint,
        detail,
        metadata
    )

    /**
     * The offending value is kept as a property, but the message names only the field, not the
     * value.
     */
    class DataLengthViolation(
        field: String?,
        value: String?,
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        if (field != null)
            "The value for field '$field' exceeds the allowed maximum length."
        else
            "A value exceeds the allowed maximum length.",
        cause,
        field,
        value,
        constraint,
        detail,
        metadata
    )

    /**
     * The value is dropped here too; the constraint name and detail stay available for handlers.
     */
    class CheckConstraintViolation(
        field: String?,
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        if (field != null)
            "The value provided for '$field' does not meet the required validation rules."
        else
            "Provided data does not meet the required validation rules.",
        cause,
        field,
        null,
        constraint,
        detail,
        metadata
    )

    /**
     * Fallback with a fixed message; field and value are always null.
     */
    class Generic(
        constraint: String?,
        detail: String,
        cause: Throwable?,
        metadata: ConstraintMetadata? = null
    ) : IntegrityViolationException(
        "A data integrity violation occurred.",
        cause,
        null,
        null,
        constraint,
        detail,
        metadata
    )
}
