/*
 * Pairs a file's descriptor with an input stream of its content.
 */
package org.alvolia.homie.core.files

import java.io.InputStream

data class FileReadHandle(
    val descriptor: FileDescriptor,
    val stream: InputStream,
)
