/*
 * Carries the id of the owner that the delete action removes.
 */
package org.alvolia.homie.owners

data class DeleteOwnerRequest(val id: Long)
