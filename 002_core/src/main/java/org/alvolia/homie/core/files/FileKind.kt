/*
 * Lists the five categories a FileDescriptor can hold as its kind.
 */
package org.alvolia.homie.core.files

enum class FileKind {
    UPLOAD,
    IMPORT,
    EXPORT,
    BACKUP,
    TEMP
}
