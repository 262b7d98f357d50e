/*
 * Checks the SDK's queue inspection and clearing, device registration and updates, heartbeats and
 * the gating of its own diagnostics, each against the in-process relay that SdkTest starts. Each
 * test starts an SDK with start(), drives it through its public calls, then reads what the relay
 * stored (devices, heartbeats) and what RecordingHooks and logLines captured. Logging calls return
 * before the record is stored, so the tests poll with eventually() for the matching hook line
 * before asserting, and use settle() where the point is that nothing more happens.
 */
package io.almetro

import io.almetro.config.AlmeTroLogLevel
import io.almetro.config.HeartbeatMode
import io.almetro.config.SyncMode
import io.almetro.domain.DeviceGeolocationData
import io.almetro.domain.LogSeverity
import io.almetro.runtime.MetadataProvider
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import relay.Geolocation

class ControlAndDeviceTest : SdkTest() {
    @Test
    fun `the queue is counted, exported oldest first, trimmed to its maximum and cleared`() {
        // Five records never fill a size batch of 100, so nothing is sent and the queue alone
        // holds them; maxQueueSize 3 is what is under test.
        val sdk = start(config = config().copy(syncMode = SyncMode.BatchedBySize(logCount = 100), maxQueueSize = 3))
        (1..5).forEach { sdk.logTechnical(LogSeverity.INFO, "m$it") }
        // Waiting for all five record hooks makes sure every insert and trim has happened before
        // the counts are read.
        eventually { hooks.events.count { it.startsWith("technical") } == 5 }

        // Five records into a queue of at most 3 leaves 3; m1 and m2, the oldest, are the ones
        // dropped, as the export below shows.
        assertEquals(3, sdk.getQueueSize())
        assertEquals(3, sdk.getUnsyncedLogCount())
        assertEquals(listOf("m3", "m4", "m5"), sdk.exportData().map { it.body })
        // The limit takes from the oldest end, giving m3 and m4, not m4 and m5.
        assertEquals(listOf("m3", "m4"), sdk.exportData(limit = 2).map { it.body })
        // clearAllData returns before the queue is emptied; the dataCleared hook marks when the
        // clearing is done.
        sdk.clearAllData()
        eventually { "dataCleared" in hooks.events }
        assertEquals(0, sdk.getQueueSize())
    }

    @Test
    fun `the device registers with its context, is renamed and updated`() {
        // Only device metadata and location are given here, so log records carry no metadata.
        val sdk = start(metadataProvider = object : MetadataProvider {
            override fun provideDeviceMetadata() = mapOf("os" to "linux")
            override fun provideDeviceGeolocation() = DeviceGeolocationData(latitude = 1.0, longitude = 2.0)
        })
        runBlocking { sdk.renameDevice("front-desk") }
        // After the rename the relay holds exactly one device, which carries both the
        // registration's metadata and the new name; single() fails on zero or several.
        val device = relay.devices.values.single()
        assertEquals(mapOf("os" to "linux"), device.metadata)
        assertEquals("front-desk", device.name)
        // A blank name is refused by throwing, unlike relay failures, which go to onError as the
        // offline test shows.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sdk.renameDevice(" ") } }

        runBlocking {
            sdk.updateDeviceMetadata(mapOf("os" to "linux", "build" to "7"))
            sdk.updateDeviceGeolocation(DeviceGeolocationData(latitude = 41.0, longitude = 29.0, accuracyMeters = 5.0))
        }
        val updated = relay.devices.getValue(device.deviceId)
        assertEquals(mapOf("os" to "linux", "build" to "7"), updated.metadata)
        // accuracyMeters is carried through to the relay's Geolocation alongside latitude and
        // longitude.
        assertEquals(Geolocation(latitude = 41.0, longitude = 29.0, accuracyMeters = 5.0), updated.geolocation)
        assertTrue(hooks.errors.isEmpty())
    }

    @Test
    fun `a device the relay forgot registers again under the same id`() {
        val sdk = start()
        runBlocking { sdk.renameDevice("first") }
        val deviceId = relay.devices.keys.single()
        // Forgets the device on the relay side only; the SDK still holds its id.
        relay.devices.clear()

        runBlocking { sdk.renameDevice("second") }
        // The rename after the relay lost the device must register it again under the same id and
        // then apply the new name.
        assertEquals("second", relay.devices.getValue(deviceId).name)
        assertTrue(hooks.errors.isEmpty())
    }

    @Test
    fun `heartbeats start at once, outlive a failure and stop at shutdown`() {
        // A key that differs from SECRET makes the relay refuse signed requests, so the heartbeat
        // sent at start fails.
        identity.secretKey = Base64.getEncoder().encodeToString("wrong".toByteArray())
        val sdk = start(config = config().copy(heartbeatMode = HeartbeatMode.Enabled(intervalMillis = 200, sendImmediatelyOnStart = true)))
        // Waiting for that failure to reach onError before restoring the key means a later
        // heartbeat proves the schedule went on past a failure.
        eventually { hooks.errors.isNotEmpty() }
        identity.secretKey = SECRET

        eventually { relay.heartbeats.isNotEmpty() }
        // The hook line holds the relay's time as Instant prints it, so this checks that the
        // answer's time was read, not only that a request arrived.
        eventually { hooks.events.any { it.startsWith("heartbeat 20") } }
        sdk.shutdown()
        // Two settle periods of 500 ms each span more than one 200 ms interval, so an unchanged
        // count means no heartbeat was sent after shutdown.
        settle()
        val count = relay.heartbeats.size
        settle()
        assertEquals(count, relay.heartbeats.size)
    }

    @Test
    fun `device calls report failures to the hooks instead of throwing`() {
        val sdk = start()
        // With the relay stopped every device call fails; each must return normally and report
        // exactly one error, so two calls give two.
        relay.stop()
        runBlocking {
            sdk.renameDevice("offline")
            sdk.updateDeviceMetadata(mapOf("k" to "v"))
        }
        assertEquals(2, hooks.errors.size)
    }

    @Test
    fun `sdkLogLevel gates what reaches the host logger`() {
        // With the INFO threshold, no DEBUG line may reach logLines even though a log is recorded
        // and the device renamed, while the INFO line for the rename must.
        val sdk = start(config = config().copy(sdkLogLevel = AlmeTroLogLevel.INFO))
        sdk.logTechnical(LogSeverity.INFO, "recorded at debug")
        runBlocking { sdk.renameDevice("logged") }
        // Waiting for the record hook makes sure the logging path has run before logLines is
        // checked.
        eventually { hooks.events.any { it.startsWith("technical") } }

        assertNotNull(logLines.find { it == AlmeTroLogLevel.INFO to "Device name updated" })
        assertTrue(logLines.none { it.first == AlmeTroLogLevel.DEBUG }, "$logLines")
    }
}
