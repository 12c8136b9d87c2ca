/*
 * Lists five status values a file can carry, from REGISTERED to DELETED.
 */
package org.alvolia.homie.core.files

enum class FileStatus {
    REGISTERED,
    STORED,
    AVAILABLE,
    FAILED,
    DELETED,
}
