package org.alvolia.homie.core.structural

/**
 * Represents the immediate outcome/status of an action execution.
 * This indicates whether an action completed successfully or encountered issues.
 */
enum class ActionStatus {
    /** The action completed successfully as requested */
    SUCCESS,
    
    /** The action failed to complete */
    FAILED,
    
    /** The action was partially completed with some issues */
    PARTIAL,
    
    /** The action is still in progress */
    PENDING,
    
    /** The action was cancelled before completion */
    CANCELLED
}
