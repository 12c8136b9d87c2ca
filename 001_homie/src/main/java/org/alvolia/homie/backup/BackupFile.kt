/*
 * Top-level backup document pairing descriptive metadata with the exported record lists.
 */
package org.alvolia.homie.backup

data class BackupFile(
    val metadata: BackupMetadata,
    val data: BackupData
)
