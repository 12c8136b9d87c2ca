package org.alvolia.homie.staging.categorization

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Writes the given configuration as pretty-printed JSON to the resource file.
 */
internal class AutoAcceptMapServiceSaveMappingsClosure2(
    private val service: AutoAcceptMapService,
    private val resourceFile: File,
    private val configToSave: AutoAcceptMapConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.objectMapper.writerWithDefaultPrettyPrinter().writeValue(resourceFile, configToSave)
    }
}
