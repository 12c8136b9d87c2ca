/*
 * Wires the file module into a Spring Boot application by scanning the r2dbc files package for
 * components, importing the shared R2DBC setup and binding FileProperties. The storage, manager
 * and concept beans form a chain in which each takes the one before it, and the FileCatalog comes
 * from the component scan.
 */
package org.alvolia.homie.core.r2dbc.files.config

import java.nio.file.Path
import org.alvolia.homie.core.files.FileCatalog
import org.alvolia.homie.core.files.FileConcept
import org.alvolia.homie.core.files.FileManager
import org.alvolia.homie.core.files.FileStorage
import org.alvolia.homie.core.files.LocalFileStoragePort
import org.alvolia.homie.core.r2dbc.config.R2dbcConfiguration
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Import

@AutoConfiguration
@ComponentScan("org.alvolia.homie.core.r2dbc.files")
@Import(R2dbcConfiguration::class)
@EnableConfigurationProperties(FileProperties::class)
class FileAutoConfiguration {

    /**
     * Files are stored under the configured root directory, whose string is turned into a Path
     * once at startup.
     */
    @Bean
    fun fileStoragePort(props: FileProperties): FileStorage =
        LocalFileStoragePort(Path.of(props.rootPath))

    @Bean
    fun fileManager(catalog: FileCatalog, storage: FileStorage): FileManager =
        FileManager(catalog, storage)

    @Bean
    fun fileConcept(catalog: FileCatalog, fileManager: FileManager): FileConcept =
        FileConcept(catalog, fileManager)
}
