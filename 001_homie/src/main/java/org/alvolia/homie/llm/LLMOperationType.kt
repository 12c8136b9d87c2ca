package org.alvolia.homie.llm

/**
 * Types of LLM operations in the application
 */
enum class LLMOperationType {
    /**
     * Lowercased names, such as tie_breaker, are accepted by getOperationConfig.
     */
    SIMILARITY_QUERY,
    
    CATEGORIZATION,
    
    TIE_BREAKER,
    
    RULE_LEARNING
}
