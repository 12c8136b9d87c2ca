/*
 * Lists the four kinds of action an ActionResult can record.
 */
package org.alvolia.homie.core.structural

enum class ActionType { COMMAND, COMPLETION, QUERY, SYSTEM }
