package io.almetro.config

/**
 * Central configuration object for the AlmeTro SDK.
 *
 * Used to customize behavior across authentication, logging, event delivery,
 * heartbeat mode, and networking. Passed to [AlmeTroSdk.initialize].
 */
data class AlmeTroConfig(

    /**
     * Provides the identity for the calling client to the AlmeTro Platform
     */
    val clientIdentityProvider: AlmeTroClientIdentityProvider,

    /**
     * Human-readable version string of the application (e.g., "1.3.2").
     * Used for client metadata in reports.
     */
    val applicationVersion: String,

    /**
     * Logging level for internal SDK diagnostics.
     * Useful for debugging during development or support escalation.
     */
    val sdkLogLevel: AlmeTroLogLevel = AlmeTroLogLevel.NONE,

    /**
     * Log level for all outgoing/incoming HTTP traffic from the SDK.
     * Helps with network troubleshooting.
     */
    val networkLogLevel: NetworkLogLevel = NetworkLogLevel.NONE,

    /**
     * Strategy for event synchronization.
     * Controls whether batches are sent immediately or queued for manual flush.
     */
    val syncMode: SyncMode = SyncMode.Immediate,

    /**
     * Defines retry behavior and offline storage for failed deliveries.
     */
    val deliveryPolicy: DeliveryPolicy = DeliveryPolicy(),

    /**
     * Maximum number of events allowed in the queue before dropping new entries.
     * Prevents memory bloat under high-frequency usage.
     */
    val maxQueueSize: Int = 1000,

    /**
     * Base URL of the AlmeTro Relay endpoint.
     * Must be reachable by your app. Defaults to the production endpoint.
     */
    val baseUrl: String = DEFAULT_BASE_URL,

    /**
     * Determines when the SDK should flush queued events.
     * Can be on-demand or triggered by app lifecycle events.
     */
    val flushPolicy: FlushPolicy = FlushPolicy.OnDemand,

    /**
     * Configures whether periodic presence heartbeats are enabled.
     * Used to maintain visibility even in idle conditions.
     */
    val heartbeatMode: HeartbeatMode = HeartbeatMode.Disabled,

    /**
     * Controls whether the SDK will intercept, log, and forward explicitly captured throwables
     * and all uncaught exceptions via the active Thread's default uncaught exception handler
     */
    val throwableHandlingMode: ThrowableHandlingMode = ThrowableHandlingMode.EXCEPTION_ONLY
) {
    /**
     * Holds the fallback for baseUrl, so a config built without an explicit baseUrl sends to this
     * endpoint; changing it moves every client that relies on the default.
     */
    companion object {
        /**
         * Private, so callers cannot reference it and must pass their own string to override. The
         * trailing slash is kept on purpose: relative paths resolved against a base URL without it
         * would drop the last segment, "device-gateway", and requests would reach the wrong route.
         */
        private const val DEFAULT_BASE_URL = "https://device.gateway.example/device-gateway/"
    }
}
