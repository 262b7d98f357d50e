package io.almetro.internal.heartbeat

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.device.DeviceContextSnapshot
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.Clock
import io.almetro.runtime.AlmeTroCoroutineScope
import io.almetro.runtime.AlmeTroHooks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodic heartbeat executor for AlmeTro runtime.
 *
 * This service:
 * - Sends heartbeats at configurable fixed intervals
 * - Optionally sends the first heartbeat immediately when the service starts
 * - Ensures device is registered before each heartbeat
 * - Collects current device context snapshot
 * - Sends heartbeat via RemoteHeartbeatDataSource
 *
 * Thread Safety: Uses injected CoroutineScope for scheduling
 *
 * @param intervalMillis Interval between heartbeats in milliseconds
 * @param sendImmediatelyOnStart If true, sends the first heartbeat immediately when [start] is called
 * @param appIdProvider Provider for application identifier
 * @param clock Clock for timestamp generation
 * @param hooks Optional hooks for heartbeat callbacks
 * @param logger Internal SDK logger
 * @param registrationCoordinator Coordinator for ensuring device is registered
 * @param remoteHeartbeatDataSource Data source for sending heartbeats
 * @param deviceContextProviderSnapshotter Optional snapshotter for device context. If null, empty context is used.
 * @param coroutineScope Coroutine scope for periodic execution
 */
internal open class HeartbeatService(
    private val intervalMillis: Long,
    private val sendImmediatelyOnStart: Boolean = false,
    private val appIdProvider: () -> String,
    private val clock: Clock,
    private val hooks: AlmeTroHooks?,
    private val logger: InternalSdkLogger,
    private val registrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    private val deviceContextProviderSnapshotter: DeviceContextProviderSnapshotter? = null,
    private val coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
) {
    private val errorHandler = ErrorHandler(logger, hooks)
    private var job: Job? = null

    /**
     * Starts periodic heartbeat execution.
     *
     * Does nothing if the service is already running.
     */
    open fun start() {
        // A non-null job means a loop was already launched; calling start again never creates a
        // second loop.
        if (job != null) {
            return
        }

        // The field is assigned only after launch returns, so start and stop are not guarded
        // against concurrent callers.
        job =
            coroutineScope.launch {
                var first = true
                while (isActive) {
                    // Only the first iteration may skip the delay, and only when
                    // sendImmediatelyOnStart is set; every later heartbeat waits a full
                    // intervalMillis first.
                    if (!sendImmediatelyOnStart || !first) {
                        delay(intervalMillis)
                    }
                    first = false

                    // Failures are routed to the error handler instead of escaping, so one failed
                    // heartbeat does not end the loop and the next attempt still runs after the
                    // interval.
                    try {
                        sendHeartbeat()
                    } catch (throwable: Throwable) {
                        errorHandler.handle("heartbeat", throwable)
                    }
                }
            }
    }

    /**
     * Stops periodic heartbeat execution.
     */
    open fun stop() {
        // Cancellation takes effect at the next suspension point such as delay; clearing the field
        // lets a later start launch a fresh loop.
        job?.cancel()
        job = null
    }

    /**
     * Sends a single heartbeat.
     *
     * Steps:
     * 1. Ensures device is registered
     * 2. Collects current device context snapshot
     * 3. Sends heartbeat with current timestamp, appId, and context
     * 4. Logs success and calls hooks
     */
    private suspend fun sendHeartbeat() {
        // The heartbeat is only sent inside the registration callback, and its result becomes the
        // value reported to the hooks.
        val serverTime = registrationCoordinator.withRegisteredDevice { appState ->
            val deviceContext = deviceContextProviderSnapshotter?.snapshot() ?: DeviceContextSnapshot()
            remoteHeartbeatDataSource.heartbeat(
                HeartbeatRequestDto(
                    requestTime = clock.now(),
                    publicId = appIdProvider(),
                    deviceId = appState.clientId,
                    geolocation = deviceContext.geolocation,
                    metadata = deviceContext.metadata,
                ),
            )
        }

        // This runs only when the block above returns normally; a thrown exception skips both the
        // log and the hook.
        logger.log(AlmeTroLogLevel.DEBUG, "Heartbeat completed successfully")
        hooks?.onHeartbeat(serverTime)
    }
}
