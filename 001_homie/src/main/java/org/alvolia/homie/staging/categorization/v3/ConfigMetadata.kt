package org.alvolia.homie.staging.categorization.v3

import java.time.Instant

/**
 * Generic metadata for configuration files.
 *
 * @property createdAt When the configuration was created
 * @property lastModifiedAt When the configuration was last modified
 * @property lastModifiedBy Who made the last modification
 * @property notes Additional notes or comments
 */
data class ConfigMetadata(
    val createdAt: Instant = Instant.now(),
    val lastModifiedAt: Instant = Instant.now(),
    val lastModifiedBy: String? = null,
    val notes: String? = null
)
