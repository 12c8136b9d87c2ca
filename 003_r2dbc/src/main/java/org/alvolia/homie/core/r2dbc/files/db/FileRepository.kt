/*
 * Declares the coroutine repository for core_file rows, adding a filtered listing and a soft
 * delete to the inherited CRUD operations.
 */
package org.alvolia.homie.core.r2dbc.files.db

import java.time.Instant

import kotlinx.coroutines.flow.Flow

import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface FileRepository : CoroutineCrudRepository<FileDescriptorEntity, Long> {

    /**
     * kind and status arrive as plain strings, so callers must pass the exact text stored in those
     * columns. Newest rows come first.
     */
    @Query(
        """
        SELECT *
        FROM core_file
        WHERE kind = :kind
          AND status = :status
        ORDER BY created_at DESC
        """
    )
    fun findByKindAndStatus(
        @Param("kind") kind: String,
        @Param("status") status: String
    ): Flow<FileDescriptorEntity>

    @Modifying
    @Query(
        """
        UPDATE core_file
        SET status = 'DELETED', updated_at = :now
        WHERE id = :id
    """
    )
    /**
     * Changes only status and updated_at and leaves the row in place. Returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    suspend fun markDeleted(@Param("id") id: Long, @Param("now") now: Instant): Int
}
