/*
 * Binds homie.file.* settings, and rootPath defaults to a relative directory.
 */
package org.alvolia.homie.core.r2dbc.files.config

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "homie.file")
class FileProperties {
    var rootPath: String = "./data/files"
}
