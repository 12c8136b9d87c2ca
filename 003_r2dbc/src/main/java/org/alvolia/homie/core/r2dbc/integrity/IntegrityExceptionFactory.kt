/*
 * Turns any thrown error into a typed IntegrityViolationException. from() has the parser reduce
 * the error to an IntegrityViolationInfo, looks up optional metadata by the parsed constraint
 * name, and then picks the exception subclass by violation type. A configured label replaces the
 * parsed column name, and buildDetail adds a schema and table prefix to the detail when both are
 * known. The metadata map is fixed at construction and only read.
 */
package org.alvolia.homie.core.r2dbc.integrity

class IntegrityExceptionFactory(
    private val constraintMetadata: Map<String, ConstraintMetadata> = emptyMap()
) {
    private val parser = IntegrityViolationParser()
    fun from(ex: Throwable): IntegrityViolationException {
        val info = parser.parse(ex)
        // With no constraint name there is no lookup, and a name absent from the map also gives
        // null metadata.
        val meta = info.constraintName?.let { constraintMetadata[it] }
        // A configured fieldLabel wins over the parsed column name; if both are null, each
        // subclass falls back to generic wording.
        val fieldLabel = meta?.fieldLabel ?: info.columnName
        val resourceLabel = meta?.resourceLabel
        val enrichedDetail = buildDetail(info, meta)

        // The when is the return value, so it must cover each type; the NOT_NULL and CHECK
        // branches drop the parsed value.
        return when (info.type) {
            IntegrityViolationType.UNIQUE ->
                IntegrityViolationException.DuplicateKey(
                    fieldLabel,
                    info.value,
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )

            IntegrityViolationType.FOREIGN_KEY ->
                IntegrityViolationException.ForeignKeyViolation(
                    fieldLabel,
                    info.value,
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )

            IntegrityViolationType.NOT_NULL ->
                IntegrityViolationException.NotNullViolation(
                    fieldLabel,
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )

            IntegrityViolationType.LENGTH ->
                IntegrityViolationException.DataLengthViolation(
                    fieldLabel,
                    info.value,
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )

            IntegrityViolationType.CHECK ->
                IntegrityViolationException.CheckConstraintViolation(
                    fieldLabel,
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )

            // UNKNOWN ignores the field label and passes only the constraint name, detail, cause
            // and metadata.
            IntegrityViolationType.UNKNOWN ->
                IntegrityViolationException.Generic(
                    info.constraintName,
                    enrichedDetail,
                    ex,
                    meta
                )
        }
    }

    /**
     * Uses the parsed detail if present, else the raw message; schema public, table users and
     * detail "Key exists" give "[public:users] Key exists".
     */
    private fun buildDetail(
        info: IntegrityViolationInfo,
        meta: ConstraintMetadata?
    ): String {
        val base = info.detail ?: info.rawMessage
        // Schema and table must both be non-null; if only one is set, no prefix is added.
        val prefix = if (meta?.schema != null && meta.table != null)
            "[${meta.schema}:${meta.table}] "
        else ""
        return prefix + base
    }
}
