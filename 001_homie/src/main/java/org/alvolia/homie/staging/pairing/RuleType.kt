/*
 * The kinds of pairing rule: matched by account or by regex.
 */
package org.alvolia.homie.staging.pairing

enum class RuleType {
    ACCOUNT,
    REGEX
}
