/*
 * Jackson picks the concrete criterion class from the "type" property of each JSON object, using
 * the names listed below. A type name that is not listed is rejected during deserialization, so it
 * fails the whole rule load.
 */
package org.alvolia.homie.staging.categorization.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = KeywordsCriterion::class, name = "keywords"),
    JsonSubTypes.Type(value = AmountCriterion::class, name = "amount"),
    JsonSubTypes.Type(value = AccountCriterion::class, name = "account"),
    JsonSubTypes.Type(value = FlowCriterion::class, name = "flow"),
    JsonSubTypes.Type(value = DateCriterion::class, name = "date"),
    JsonSubTypes.Type(value = LinkedCriterion::class, name = "linked"),
    JsonSubTypes.Type(value = ScriptCriterion::class, name = "script")
)
/**
 * Sealed, so every implementation must sit in this package and module.
 */
sealed interface Criterion {
    val type: String
}
