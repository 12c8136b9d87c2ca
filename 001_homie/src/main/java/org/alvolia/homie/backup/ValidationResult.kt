package org.alvolia.homie.backup

/**
 * Result of backup validation.
 */
data class ValidationResult(
    val valid: Boolean,
    val message: String,
    val metadata: BackupMetadata?,
    val errors: List<String>
)
