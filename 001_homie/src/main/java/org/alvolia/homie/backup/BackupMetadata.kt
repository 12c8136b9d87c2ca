package org.alvolia.homie.backup

import java.time.Instant

// Backup metadata
data class BackupMetadata(
    val version: String = "1.0",
    val createdAt: Instant,
    val application: String = "Homie",
    val counts: BackupCounts
)
