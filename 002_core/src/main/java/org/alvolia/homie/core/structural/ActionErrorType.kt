/*
 * Categories of action failure; engine exceptions are reported as TECHNICAL.
 */
package org.alvolia.homie.core.structural

enum class ActionErrorType {
    VALIDATION,
    BUSINESS_RULE,
    CONFLICT,
    TECHNICAL,
}
