/*
 * Sends a heartbeat for the registered device at most once per interval, counting from the last
 * successful send. confirmDeviceIfDue takes a mutex and checks isDue against
 * lastConfirmedAtMillis. It then runs the heartbeat inside
 * registrationCoordinator.withRegisteredDevice, building the request from the clock, the app id,
 * the device's client id and an optional context snapshot. Only a heartbeat that returns without
 * throwing records a new confirmation time; other failures are logged at DEBUG and swallowed,
 * while cancellation is rethrown.
 */
package io.almetro.internal.registration

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.device.DeviceContextSnapshot
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.runtime.Clock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceLivenessProbe(
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val appIdProvider: () -> String,
    private val clock: Clock,
    private val logger: InternalSdkLogger,
    private val registrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    private val deviceContextProviderSnapshotter: DeviceContextProviderSnapshotter? = null,
) {
    /**
     * Serializes callers, so concurrent calls share one due check and send at most one heartbeat
     * per interval.
     */
    private val probeMutex = Mutex()
    /**
     * Null until the first success, so the first call is always due.
     */
    private var lastConfirmedAtMillis: Long? = null

    suspend fun confirmDeviceIfDue() {
        probeMutex.withLock {
            if (isDue()) {
                try {
                    registrationCoordinator.withRegisteredDevice { appState ->
                        val snapshot = deviceContextProviderSnapshotter?.snapshot() ?: DeviceContextSnapshot()
                        remoteHeartbeatDataSource.heartbeat(
                            HeartbeatRequestDto(
                                requestTime = clock.now(),
                                publicId = appIdProvider(),
                                deviceId = appState.clientId,
                                geolocation = snapshot.geolocation,
                                metadata = snapshot.metadata,
                            ),
                        )
                    }
                    // Reached only after the heartbeat returns, so a failure leaves the old time
                    // and the next call retries.
                    lastConfirmedAtMillis = clock.currentTimeMillis()
                } catch (cancellation: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being logged as a
                    // heartbeat failure.
                    throw cancellation
                } catch (error: Throwable) {
                    // A failed heartbeat must not block log delivery; it is retried on the next call.
                    logger.log(
                        level = AlmeTroLogLevel.DEBUG,
                        message = "Device liveness check failed, continuing with log delivery",
                        throwable = error,
                    )
                }
            }
        }
    }

    private fun isDue(): Boolean {
        val lastConfirmedAt = lastConfirmedAtMillis ?: return true
        // Example: with the default 600000 ms interval and a confirmation at 1000, calls become
        // due again at 601000 or later.
        return clock.currentTimeMillis() - lastConfirmedAt >= intervalMillis
    }

    companion object {
        /**
         * Ten minutes in milliseconds, which is 600000.
         */
        const val DEFAULT_INTERVAL_MILLIS = 10 * 60 * 1000L
    }
}
