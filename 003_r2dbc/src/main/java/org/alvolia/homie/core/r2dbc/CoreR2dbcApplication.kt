/*
 * Spring Boot configuration class whose package roots component scanning and auto-configuration.
 */
package org.alvolia.homie.core.r2dbc

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class CoreR2dbcApplication
