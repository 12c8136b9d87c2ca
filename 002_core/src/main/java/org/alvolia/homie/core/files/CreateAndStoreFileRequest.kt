/*
 * Pairs file write metadata with the input stream that supplies its content.
 */
package org.alvolia.homie.core.files

import java.io.InputStream

data class CreateAndStoreFileRequest(
    val meta: FileWriteRequest,
    val contentStream: InputStream
)
