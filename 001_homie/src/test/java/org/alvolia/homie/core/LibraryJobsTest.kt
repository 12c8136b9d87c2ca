/*
 * Exercises the core file, job and integrity-error components as they are wired into the running
 * program, against its database. Files are written through FileManager, looked up through
 * FileCatalog and read through FileStorage, while jobs are created and controlled as "Job" actions
 * sent through SyncEngine.invoke. JobRunner.runDueJobs performs each due job's target action, here
 * File.metadata, and records the result on the job. Retry and schedule timing are checked by
 * building JobRunners with a fixed clock. Constraint errors raised by raw SQL are mapped by
 * IntegrityExceptionFactory.
 */
package org.alvolia.homie.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.reactive.awaitSingle
import kotlinx.coroutines.runBlocking
import org.alvolia.homie.ApiTestBase
import org.alvolia.homie.core.files.FileCatalog
import org.alvolia.homie.core.files.FileKind
import org.alvolia.homie.core.files.FileManager
import org.alvolia.homie.core.files.FileStatus
import org.alvolia.homie.core.files.FileStorage
import org.alvolia.homie.core.files.FileWriteRequest
import org.alvolia.homie.core.files.Files
import org.alvolia.homie.core.jobs.JobPort
import org.alvolia.homie.core.jobs.JobRunner
import org.alvolia.homie.core.jobs.JobStatus
import org.alvolia.homie.core.r2dbc.integrity.IntegrityExceptionFactory
import org.alvolia.homie.core.r2dbc.integrity.IntegrityViolationException
import org.alvolia.homie.core.structural.ActionInvocation
import org.alvolia.homie.core.structural.SyncEngine
import org.alvolia.homie.core.structural.errorOrNull
import org.alvolia.homie.core.structural.isSuccess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** The core libraries as the program joins them: files, jobs and integrity errors, on its beans and PostgreSQL. */
class LibraryJobsTest : ApiTestBase() {

    @Autowired lateinit var syncEngine: SyncEngine
    @Autowired lateinit var fileManager: FileManager
    @Autowired lateinit var fileCatalog: FileCatalog
    @Autowired lateinit var fileStorage: FileStorage
    @Autowired lateinit var jobPort: JobPort
    @Autowired lateinit var jobRunner: JobRunner
    @Autowired lateinit var integrity: IntegrityExceptionFactory

    /**
     * Stores text as an EXPORT file with the same month tag each time, so every file stored in a
     * test matches one tag query. The expected size is the character count, which equals the byte
     * count for the ASCII texts used here.
     */
    private fun store(name: String, text: String) = runBlocking {
        fileManager.createAndStore(FileWriteRequest(kind = FileKind.EXPORT, logicalName = name, contentType = "text/plain",
            expectedSizeBytes = text.length.toLong(), tags = mapOf("month" to "2026-01")), text.byteInputStream())
    }

    /**
     * Only the first result of the invocation is used.
     */
    private fun invoke(concept: String, action: String, input: Map<String, Any?>) =
        runBlocking { syncEngine.invoke(ActionInvocation(concept, action, input)) }.first()

    /**
     * The job targets File.metadata with the given file id and a 60-second backoff. schedule
     * entries are added to the input map and win over any key of the same name. The created job's
     * id is read from the output as a Long.
     */
    private fun createJob(fileId: Long, maxAttempts: Int = 3, schedule: Map<String, Any> = emptyMap()): Long =
        (invoke("Job", "create", mapOf("name" to "check", "targetConcept" to "File", "targetAction" to "metadata",
            "defaultInput" to mapOf("id" to fileId), "maxAttempts" to maxAttempts, "backoffSeconds" to 60) + schedule).output["jobId"] as Number).toLong()

    /**
     * Fails through !! when no job has that id.
     */
    private fun job(id: Long) = runBlocking { jobPort.findById(id)!! }

    @Test
    fun `files are stored with their descriptor, read back, described and deleted through the File concept`() {
        // The logical name keeps its ".." segment.
        val first = store("reports/../jan.csv", "a,b\n1,2\n")
        val second = store("feb.csv", "x")
        assertNotEquals(first.id, second.id)
        assertEquals(FileStatus.AVAILABLE, first.status)
        // The storage key starts with the kind's folder and ends in reports/jan.csv, so the ".."
        // segment from the logical name does not appear in it.
        assertTrue(first.storageKey!!.startsWith("export/") && first.storageKey!!.endsWith("/reports/jan.csv"), first.storageKey)
        assertEquals("a,b\n1,2\n", runBlocking { fileManager.openForRead(first.id) }.stream.use { String(it.readAllBytes()) })
        // The tag query lists the newer file first.
        assertEquals(listOf(second.id, first.id), runBlocking { fileCatalog.findByKindAndTags(FileKind.EXPORT, mapOf("month" to "2026-01")) }.map { it.id })

        val metadata = invoke(Files.CONCEPT, Files.ACTION_METADATA, mapOf("id" to first.id))
        // The metadata reports the logical name as it was given, and a size of 8 bytes for
        // "a,b\n1,2\n".
        assertEquals(listOf("reports/../jan.csv", "AVAILABLE", 8L), listOf(metadata.output["logicalName"], metadata.output["status"], metadata.output["sizeBytes"]))
        assertEquals("FILE_NOT_FOUND", invoke(Files.CONCEPT, Files.ACTION_METADATA, mapOf("id" to 999L)).errorOrNull()?.code)
        assertEquals("FILE_ID_REQUIRED", invoke(Files.CONCEPT, Files.ACTION_DELETE, emptyMap()).errorOrNull()?.code)

        // With deleteContent true, the catalog entry is marked DELETED and reading the stored
        // content afterwards throws.
        assertEquals(true, invoke(Files.CONCEPT, Files.ACTION_DELETE, mapOf("id" to first.id, "deleteContent" to true)).output["deleted"])
        assertEquals(FileStatus.DELETED, runBlocking { fileCatalog.findById(first.id) }!!.status)
        assertThrows(IllegalStateException::class.java) { runBlocking { fileStorage.read(first.storageKey!!) } }
    }

    @Test
    fun `jobs are created, run when due, re-run, paused and resumed through the Job concept`() {
        val file = store("jobs.txt", "ok")
        val jobId = createJob(file.id)
        assertEquals(JobStatus.SCHEDULED, job(jobId).status)

        // A job with no schedule is due at once, so this run performs it.
        runBlocking { jobRunner.runDueJobs() }
        val done = job(jobId)
        // A success on the first try leaves attempt at 0 and no next run.
        assertEquals(listOf(JobStatus.SUCCEEDED, 0, null), listOf(done.status, done.attempt, done.nextRunAt))
        // Events are written in the background, so the query is polled. The job's correlation id
        // links it to the single File.metadata event its run produced.
        val events = eventually { db.sql("SELECT concept, action FROM core_events WHERE correlation_id = '${done.lastCorrelationId}'").fetch().all().collectList().awaitSingle() }
        assertEquals(listOf(mapOf("concept" to "File", "action" to "metadata")), events)

        // runNow puts the job back to SCHEDULED.
        assertTrue(invoke("Job", "runNow", mapOf("jobId" to jobId)).isSuccess())
        assertEquals(JobStatus.SCHEDULED, job(jobId).status)
        // Pausing is only accepted for a RUNNING job, so a SCHEDULED one is refused.
        assertEquals("JOB_NOT_RUNNING", invoke("Job", "pause", mapOf("jobId" to jobId)).errorOrNull()?.code)

        // Moves the job from SCHEDULED to RUNNING directly in storage, so pause has a running job
        // to act on.
        runBlocking { jobPort.tryUpdateStatus(jobId, JobStatus.SCHEDULED, JobStatus.RUNNING, Instant.now()) }
        assertTrue(invoke("Job", "pause", mapOf("jobId" to jobId)).isSuccess())
        assertEquals(JobStatus.PAUSED, job(jobId).status)
        assertEquals("SCHEDULED", invoke("Job", "resume", mapOf("jobId" to jobId)).output["status"])
        // After resume the job is due at once again.
        assertEquals(listOf(jobId), runBlocking { jobPort.findDueJobs(Instant.now()) }.map { it.id })
        assertEquals("JOB_NOT_FOUND", invoke("Job", "runNow", mapOf("jobId" to 999)).errorOrNull()?.code)
    }

    @Test
    fun `a failing job is retried after its backoff and fails for good after its last attempt`() {
        // File 999 does not exist, so each run fails with FILE_NOT_FOUND; two attempts are
        // allowed.
        val jobId = createJob(fileId = 999, maxAttempts = 2)
        // Truncated to milliseconds so that the instant compares equal after being stored and read
        // back from the database.
        val start = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        // The lambda gives this JobRunner a fixed current time.
        runBlocking { JobRunner(jobPort, syncEngine) { start }.runDueJobs() }
        val retried = job(jobId)
        assertEquals(listOf(JobStatus.SCHEDULED, 1, "FILE_NOT_FOUND"), listOf(retried.status, retried.attempt, retried.lastErrorCode))
        // The next run is the failure time plus the 60-second backoff.
        assertEquals(start.plusSeconds(60), retried.nextRunAt)

        runBlocking { JobRunner(jobPort, syncEngine) { start.plusSeconds(30) }.runDueJobs() }
        assertEquals(1, job(jobId).attempt) // not due before its backoff

        // At start + 61 s the job is due. Its second failure uses up maxAttempts, so it becomes
        // FAILED with no next run.
        runBlocking { JobRunner(jobPort, syncEngine) { start.plusSeconds(61) }.runDueJobs() }
        val failed = job(jobId)
        assertEquals(listOf(JobStatus.FAILED, 2), listOf(failed.status, failed.attempt))
        assertNull(failed.nextRunAt)
    }

    @Test
    fun `a job with an interval is scheduled again after a success and runs at its next run`() {
        // A SCHEDULED trigger with a 60-second interval.
        val jobId = createJob(store("every-minute.txt", "ok").id, schedule = mapOf("triggerType" to "SCHEDULED", "intervalSeconds" to 60))
        val start = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        runBlocking { JobRunner(jobPort, syncEngine) { start }.runDueJobs() }
        // After a success, the job is scheduled again at run time plus the interval.
        assertEquals(listOf(JobStatus.SCHEDULED, start.plusSeconds(60)), job(jobId).let { listOf(it.status, it.nextRunAt) })

        runBlocking { JobRunner(jobPort, syncEngine) { start.plusSeconds(61) }.runDueJobs() }
        // The job's last run time is the injected clock value, which shows it ran again.
        assertEquals(start.plusSeconds(61), job(jobId).lastRunAt)
    }

    @Test
    fun `constraint violations become integrity exceptions with their type and constraint`() {
        // Runs SQL that must throw, then converts the thrown exception through the factory.
        fun violation(sql: String): IntegrityViolationException =
            integrity.from(assertThrows(Exception::class.java) { runBlocking { db.sql(sql).fetch().rowsUpdated().awaitSingle() } })
        // ledger already links account 1 to owner 1, so inserting that pair again duplicates the
        // primary key.
        ledger()
        val duplicate = violation("INSERT INTO account_owners (account_id, owner_id) VALUES (1, 1)")
        assertTrue(duplicate is IntegrityViolationException.DuplicateKey)
        // The field and value come from the key named in the violated constraint.
        assertEquals(listOf("account_owners_pkey", "account_id, owner_id", "1, 1"), listOf(duplicate.constraint, duplicate.field, duplicate.value))

        // No account has id 42, so the foreign key is violated.
        val missing = violation("INSERT INTO transactions (account_id, amount, type, date, status) VALUES (42, 1, 'INCOME', '2026-01-01', 'PENDING')")
        assertTrue(missing is IntegrityViolationException.ForeignKeyViolation)
        assertEquals("transactions_account_id_fkey", missing.constraint)
        assertTrue(missing.message.contains("non-existing"), missing.message)

        // A null name violates the NOT NULL constraint and yields a readable message naming the
        // field.
        val empty = violation("INSERT INTO owners (name) VALUES (NULL)")
        assertTrue(empty is IntegrityViolationException.NotNullViolation)
        assertEquals("The field 'name' is required.", empty.message)
    }
}
