/*
 * Checks what a logged record carries to the relay, how crash records and the uncaught-exception
 * handler behave, how the global process id applies, how oversized records are cut and compressed,
 * and that a failing metadata provider is tolerated. Records are inspected either at the relay, as
 * JSON read through the text() helper, or before sending through exportData(), using the onDemand
 * config whose batch of 100 keeps them queued. The crash handler test swaps the JVM-wide default
 * handler and restores it in a finally block.
 */
package io.almetro

import io.almetro.api.AlmeTroCrashHandlerConfig
import io.almetro.api.AlmeTroCrashHandlerRegistration
import io.almetro.api.AlmeTroSdk
import io.almetro.api.installCrashHandler
import io.almetro.config.SyncMode
import io.almetro.config.ThrowableHandlingMode
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.LogSeverity
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.runtime.MetadataProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggingTest : SdkTest() {
    private val onDemand get() = config().copy(syncMode = SyncMode.BatchedBySize(logCount = 100))

    @Test
    fun `logged records reach the relay with no flush call and leave the queue empty`() {
        val sdk = start(metadataProvider = object : MetadataProvider {
            override fun provideLogMetadata() = mapOf("screen" to "checkout")
        })
        // initialize() registers the instance it returns as the one getInstance() gives back.
        assertSame(sdk, AlmeTroSdk.getInstance())
        sdk.logTechnical(LogSeverity.WARN, "Payment failed", IllegalStateException("declined"), tag = "pay", processId = "p1")
        sdk.logBusiness("ORDER_PLACED", "Order 42", tag = "orders", processId = "p2")

        eventually { relay.technicalLogs.size == 1 && relay.businessLogs.size == 1 }
        val technical = relay.technicalLogs.single().log
        // The throwable's simple class name and message follow the message on a new line in the
        // body.
        assertEquals("Payment failed\nIllegalStateException: declined", technical.text("body"))
        assertEquals(listOf("WARN", "pay", "p1"), listOf("severity", "tag", "processId").map(technical::text))
        // The provider's log metadata becomes a JSON object on each record.
        assertEquals("checkout", technical["metadata"]?.jsonObject?.text("screen"))
        val business = relay.businessLogs.single().log
        assertEquals(listOf("ORDER_PLACED", "orders", "p2", "Order 42"), listOf("eventLogTypeName", "tag", "processId", "body").map(business::text))
        // Two small records go uncompressed; the size test below checks the gzipped case.
        assertTrue(relay.requests.none { it.gzipped }, "small batches go plain")
        // The queue is emptied only after the relay has accepted the records.
        eventually { sdk.getQueueSize() == 0 }
    }

    @Test
    fun `a crash record adds a business record only for a named event type`() {
        // FULL_STACKTRACE puts the class's full name and its stack frames into the body, unlike
        // the simple-name form seen in the first test.
        val sdk = start(config = onDemand.copy(throwableHandlingMode = ThrowableHandlingMode.FULL_STACKTRACE))
        runBlocking {
            sdk.logCrashRecord(throwable = IllegalStateException("boom"), eventLogTypeName = "APP_CRASH", message = "crashed")
            // A blank event type name counts as none, so this call adds a technical record only; a
            // null throwable leaves the body as the message alone.
            sdk.logCrashRecord(throwable = null, eventLogTypeName = " ", message = "blank type")
        }
        val records = sdk.exportData()
        // Two calls give three records, exported in order: the crash, its business record, then
        // the second technical record.
        assertEquals(listOf(TechnicalLogRecord::class, BusinessLogRecord::class, TechnicalLogRecord::class), records.map { it::class })
        val crash = records[0] as TechnicalLogRecord
        assertEquals(LogSeverity.ERROR, crash.severity)
        assertTrue(crash.body.startsWith("crashed\njava.lang.IllegalStateException: boom\n\tat "), crash.body)
        assertEquals("APP_CRASH", (records[1] as BusinessLogRecord).eventLogTypeName)
        assertEquals("blank type", records[2].body)
    }

    @Test
    fun `the crash handler records and uploads an uncaught exception, then chains and restores`() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val chained = mutableListOf<Throwable>()
        // A previous handler that only collects what it is given, to show that the SDK's handler
        // passes the exception on.
        val previous = Thread.UncaughtExceptionHandler { _, throwable -> chained += throwable }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            var registration: AlmeTroCrashHandlerRegistration? = null
            start(platformRuntimeConfig = PlatformRuntimeConfig().apply {
                // The installer runs while the SDK starts and keeps the registration so the test
                // can undo it.
                crashHandlerInstaller = { registration = it.installCrashHandler(AlmeTroCrashHandlerConfig(eventLogTypeName = "APP_CRASH")) }
            })
            val crash = IllegalStateException("worker died")
            // join() waits until the thread's uncaught exception has gone through the SDK's
            // handler and the chained one.
            Thread { throw crash }.apply { start() }.join()

            assertEquals(listOf(crash), chained)
            // The handler flushed before chaining, so the records are already at the relay.
            assertEquals(listOf("Uncaught exception\nIllegalStateException: worker died"), technicalBodies())
            assertEquals(1, relay.businessLogs.size)
            registration!!.unregister()
            // Unregistering must put back exactly the handler that was default before
            // installation.
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        } finally {
            // Restores the JVM-wide default so later tests inherit neither handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun `the global process id applies only when a call gives none, until cleared`() {
        val sdk = start(config = onDemand)
        // The global id fills in only where a call passes no processId; clearing it makes later
        // records carry null.
        sdk.setGlobalProcessId("global")
        sdk.logTechnical(LogSeverity.INFO, "first")
        sdk.logTechnical(LogSeverity.INFO, "second", processId = "own")
        eventually { sdk.getQueueSize() == 2 }
        sdk.clearGlobalProcessId()
        sdk.logTechnical(LogSeverity.INFO, "third")
        eventually { sdk.getQueueSize() == 3 }
        assertEquals(listOf("global", "own", null), sdk.exportData().map { it.processId })
    }

    @Test
    fun `a large record is cut to the size limits and goes gzipped`() {
        val sdk = start(metadataProvider = object : MetadataProvider {
            // 5,000 characters of metadata are too large, so the relay receives no metadata at all
            // rather than a cut map.
            override fun provideLogMetadata() = mapOf("big" to "x".repeat(5_000))
        })
        // A 20,000-character body is cut to exactly 16 * 1024 = 16,384 characters, the last of
        // them the [TRUNCATED] marker.
        sdk.logTechnical(LogSeverity.INFO, "y".repeat(20_000))

        // The relay records a request once it has stored its logs.
        eventually { relay.requests.any { it.path == TECHNICAL_PATH } }
        val log = relay.technicalLogs.single().log
        val body = log.text("body")!!
        assertEquals(16 * 1024, body.length)
        assertTrue(body.endsWith("[TRUNCATED]"))
        assertNull(log["metadata"], "oversized metadata is dropped")
        // This single large request is the one sent gzipped.
        assertTrue(relay.requests.single { it.path == TECHNICAL_PATH }.gzipped)
    }

    @Test
    fun `a failing metadata provider leaves logs and registration going`() {
        val sdk = start(metadataProvider = object : MetadataProvider {
            // Both provider calls throw; logging must go on without metadata and registration with
            // an empty map, and nothing may reach onError.
            override fun provideLogMetadata(): Map<String, String> = error("log metadata down")
            override fun provideDeviceMetadata(): Map<String, String> = error("device metadata down")
        })
        sdk.logTechnical(LogSeverity.INFO, "still logged")

        eventually { technicalBodies() == listOf("still logged") }
        assertEquals(emptyMap<String, String>(), relay.devices.values.single().metadata)
        assertTrue(hooks.errors.isEmpty())
    }
}
