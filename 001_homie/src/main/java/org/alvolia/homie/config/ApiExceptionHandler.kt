package org.alvolia.homie.config

import java.time.format.DateTimeParseException
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * The services refuse unknown ids and bad arguments with IllegalArgumentException ("Candidate not found: 9");
 * a controller that does not catch it, or a malformed date it parses, answers 400 with that message instead of a 500.
 */
@RestControllerAdvice
class ApiExceptionHandler {

    /**
     * Both exception types are taken as RuntimeException so one handler serves them. The message
     * can be null, which is why the body map allows null values.
     */
    @ExceptionHandler(IllegalArgumentException::class, DateTimeParseException::class)
    fun badArgument(e: RuntimeException): ResponseEntity<Map<String, Any?>> =
        ResponseEntity.badRequest().body(mapOf("success" to false, "error" to e.message))
}
