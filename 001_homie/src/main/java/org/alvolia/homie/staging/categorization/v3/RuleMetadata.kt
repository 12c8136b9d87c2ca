package org.alvolia.homie.staging.categorization.v3

/**
 * Metadata about how the rule was created and its performance
 *
 * @property trainingSize Number of transactions used to train this rule
 * @property trainingDateRange Date range of training transactions
 * @property exampleTransactionIds IDs of example transactions for this rule
 * @property matchCount Number of times this rule has matched
 * @property correctCount Number of times matches were correct
 * @property incorrectCount Number of times matches were incorrect
 * @property precision Precision of the rule, if known
 * @property conflictsWith List of rule IDs that this rule conflicts with
 * @property llmModel The LLM model used to generate this rule
 * @property llmReasoning Explanation of why the LLM generated this pattern (optional)
 * @property llmConfidence Confidence score of the generated rule (optional)
 * @property notes Notes about the rule
 * @property tags Custom tags for organization
 */
data class RuleMetadata(
    val trainingSize: Int = 0,
    val trainingDateRange: DateRange? = null,
    val exampleTransactionIds: List<Long> = emptyList(),
    val matchCount: Int = 0,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val precision: Double? = null,
    val conflictsWith: List<String> = emptyList(),
    val llmModel: String? = null,
    val llmReasoning: String? = null,
    val llmConfidence: Double? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList()
)
