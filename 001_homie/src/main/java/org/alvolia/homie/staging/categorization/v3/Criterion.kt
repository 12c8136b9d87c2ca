package org.alvolia.homie.staging.categorization.v3

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Sealed interface for different types of filter conditions.
 * Jackson will discriminate subtypes using the "type" property:
 *  - "keywords" -> KeywordsCriterion
 *  - "amount"   -> AmountCriterion
 *  - "account"  -> AccountCriterion
 *  - "flow"     -> FlowCriterion
 *  - "date"     -> DateCriterion
 *  - "linked"   -> LinkedCriterion
 *  - "script"   -> ScriptCriterion
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = KeywordsCriterion::class, name = "keywords"),
    JsonSubTypes.Type(value = AmountCriterion::class, name = "amount"),
    JsonSubTypes.Type(value = AccountCriterion::class, name = "account"),
    JsonSubTypes.Type(value = FlowCriterion::class, name = "flow"),
    JsonSubTypes.Type(value = DateCriterion::class, name = "date"),
    JsonSubTypes.Type(value = LinkedCriterion::class, name = "linked"),
    JsonSubTypes.Type(value = ScriptCriterion::class, name = "script")
)
sealed interface Criterion
