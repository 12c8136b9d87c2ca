package org.alvolia.homie.core.r2dbc.integrity

import io.r2dbc.postgresql.api.PostgresqlException

/**
 * Reads a PostgreSQL error (anywhere in the cause chain) into an [IntegrityViolationInfo]:
 * the SQLSTATE gives the type, the error fields the constraint, column and detail.
 */
class IntegrityViolationParser {
    private val keyDetail = Regex("""Key \((.+?)\)=\((.*?)\)""")

    fun parse(ex: Throwable): IntegrityViolationInfo {
        val details = generateSequence(ex) { it.cause }
            .filterIsInstance<PostgresqlException>()
            .firstOrNull()
            ?.errorDetails
            ?: return IntegrityViolationInfo(IntegrityViolationType.UNKNOWN, rawMessage = ex.message ?: ex.toString())

        val type = when (details.code) {
            "23505" -> IntegrityViolationType.UNIQUE
            "23503" -> IntegrityViolationType.FOREIGN_KEY
            "23502" -> IntegrityViolationType.NOT_NULL
            "22001" -> IntegrityViolationType.LENGTH
            "23514" -> IntegrityViolationType.CHECK
            else -> IntegrityViolationType.UNKNOWN
        }
        val detail = details.detail.orElse(null)
        val key = detail?.let { keyDetail.find(it) }
        return IntegrityViolationInfo(
            type = type,
            constraintName = details.constraintName.orElse(null),
            columnName = details.columnName.orElse(null) ?: key?.groupValues?.get(1),
            value = key?.groupValues?.get(2),
            detail = detail,
            rawMessage = details.message
        )
    }
}
