/*
 * Binds settings under the homie.core prefix; at present only includeMetaInPayload, which defaults
 * to false.
 */
package org.alvolia.homie.core.r2dbc.structural.config

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "homie.core")
class CoreProperties {
    var includeMetaInPayload: Boolean = false
}
