/*
 * Checks when queued records leave for the relay under each SyncMode and FlushPolicy, how a
 * refused send is retried and then kept or dropped, and that flushing waits for a complete
 * identity and survives a failed pass. Tests that must control timing use BatchedBySize(100),
 * which the few records logged here never fill, so only an explicit flush or backgrounding sends.
 * Results are read from the relay's stored bodies and request log and from getQueueSize().
 */
package io.almetro

import io.almetro.config.DeliveryPolicy
import io.almetro.config.FlushPolicy
import io.almetro.config.SyncMode
import io.almetro.domain.LogSeverity
import io.almetro.internal.datasource.local.InMemoryLocalLogDataSource
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.QueuedLogRecord
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeliveryTest : SdkTest() {
    /**
     * A getter rather than a stored value: config() reads relay.port, and relay is only set once
     * startRelay has run.
     */
    private val queued get() = config().copy(syncMode = SyncMode.BatchedBySize(logCount = 100))

    @Test
    fun `batched by size waits for its count`() {
        val sdk = start(config = config().copy(syncMode = SyncMode.BatchedBySize(logCount = 3)))
        sdk.logTechnical(LogSeverity.INFO, "one")
        sdk.logTechnical(LogSeverity.INFO, "two")
        eventually { sdk.getQueueSize() == 2 }
        // Two of a batch of three: the queue must hold both, and after settle() nothing may have
        // reached the relay.
        settle()
        assertTrue(relay.technicalLogs.isEmpty())

        // The third record fills the batch of 3, sending all three in the order logged.
        sdk.logTechnical(LogSeverity.INFO, "three")
        eventually { technicalBodies() == listOf("one", "two", "three") }
    }

    @Test
    fun `batched by time sends after its interval`() {
        val sdk = start(config = config().copy(syncMode = SyncMode.BatchedByTime(syncIntervalMillis = 300)))
        sdk.logTechnical(LogSeverity.INFO, "timed")
        // The record must first be seen queued, then sent once the 300 ms interval has passed,
        // well within eventually's 10 s.
        eventually { sdk.getQueueSize() == 1 }
        eventually { technicalBodies() == listOf("timed") }
    }

    @Test
    fun `backgrounding flushes under the background policies only`() {
        // Each policy gets a fresh SDK on the same relay and database file, so the relay's list is
        // cleared per iteration.
        for ((policy, flushes) in listOf(
            FlushPolicy.OnAppBackground to true,
            FlushPolicy.OnAppBackgroundAndOnDemand to true,
            FlushPolicy.OnDemand to false,
        )) {
            relay.technicalLogs.clear()
            val sdk = start(config = queued.copy(flushPolicy = policy))
            // Clears what the previous iteration's SDK left in the shared file, so the queue
            // starts at zero.
            runBlocking { sdk.clearAllDataBlocking() }
            sdk.logTechnical(LogSeverity.INFO, "$policy")
            eventually { sdk.getQueueSize() == 1 }
            sdk.notifyAppBackgrounded()
            // Only the background policies empty the queue; for OnDemand, settle() gives a wrong
            // flush time to happen before checking that none did.
            if (flushes) eventually { sdk.getQueueSize() == 0 } else settle()
            assertEquals(if (flushes) listOf("$policy") else emptyList(), technicalBodies())
            assertEquals(if (flushes) 0 else 1, sdk.getQueueSize(), "$policy")
        }
    }

    @Test
    fun `a refused send is retried, then kept or dropped by shouldStoreOffline`() {
        for (storeOffline in listOf(true, false)) {
            identity.secretKey = SECRET
            // retryCountOnError 2 means one try plus two retries, hence the three 401 answers
            // counted below; retryDelayMillis 0 keeps the loop fast.
            val sdk = start(config = queued.copy(deliveryPolicy = DeliveryPolicy(storeOffline, retryCountOnError = 2, retryDelayMillis = 0)))
            runBlocking { sdk.clearAllDataBlocking() }
            // Registers with the right secret first, so only the log send meets the wrong one.
            runBlocking { sdk.renameDevice("registered") }
            // From here each signed request carries a key that differs from the relay's.
            identity.secretKey = Base64.getEncoder().encodeToString("wrong".toByteArray())
            // Clearing both lists leaves only this flush's requests and hook lines to count.
            relay.requests.clear()
            hooks.events.clear()
            sdk.logTechnical(LogSeverity.INFO, "refused")
            eventually { sdk.getQueueSize() == 1 }
            runBlocking { sdk.flushBlocking() }

            assertEquals(3, relay.requests.count { it.path == TECHNICAL_PATH && it.status == 401 })
            // storeOffline true keeps the record queued after the retries run out; false drops it.
            assertEquals(if (storeOffline) 1 else 0, sdk.getQueueSize())
            // Either way the flush completes, reporting zero records delivered.
            assertTrue("flushCompleted 0" in hooks.events)
        }
        // Neither pass may have stored anything at the relay.
        assertTrue(relay.technicalLogs.isEmpty())
    }

    @Test
    fun `nothing is sent while the identity is incomplete`() {
        // A blank device name leaves the identity incomplete; the flush must then send no request
        // at all and leave the record queued.
        identity.deviceName = " "
        val sdk = start(config = queued)
        sdk.logTechnical(LogSeverity.INFO, "waiting")
        eventually { sdk.getQueueSize() == 1 }
        runBlocking { sdk.flushBlocking() }
        assertTrue(relay.requests.isEmpty())
        assertEquals(1, sdk.getQueueSize())

        // Naming the device is enough for the next flush to send, so the identity is read again on
        // each flush.
        identity.deviceName = "named"
        runBlocking { sdk.flushBlocking() }
        assertEquals(listOf("waiting"), technicalBodies())
    }

    @Test
    fun `automatic flushing goes on after a failed pass`() {
        // getBatch fails on its first call only; getAndSet clears the flag so every later call
        // reads from memory.
        val failOnce = AtomicBoolean(true)
        val memory = InMemoryLocalLogDataSource()
        // Delegation keeps every other LocalLogDataSource call on the in-memory store.
        val local = object : LocalLogDataSource by memory {
            override suspend fun getBatch(limit: Int?): List<QueuedLogRecord> {
                check(!failOnce.getAndSet(false)) { "database unavailable" }
                return memory.getBatch(limit)
            }
        }
        val sdk = start(localLogDataSource = local)
        sdk.logTechnical(LogSeverity.INFO, "first")
        // The flag clears once the first getBatch has thrown, so the failed pass has happened
        // before the second record is logged.
        eventually { !failOnce.get() }
        sdk.logTechnical(LogSeverity.INFO, "second")
        // Both records arrive, so automatic flushing still runs after the failure and the first
        // record was not lost by it.
        eventually { technicalBodies() == listOf("first", "second") }
    }
}
