package org.alvolia.homie.core.r2dbc.integrity

enum class IntegrityViolationType {
    UNIQUE,
    FOREIGN_KEY,
    NOT_NULL,
    LENGTH,
    CHECK,
    UNKNOWN
}
