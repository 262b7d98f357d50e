package io.almetro.config

/**
 * Defines the behavior of the presence heartbeat system.
 *
 * The AlmeTro SDK can send periodic presence updates to indicate that the application is still active,
 * even when no user activity or event-based logging occurs. This helps distinguish alive vs. dead state.
 */
sealed interface HeartbeatMode {

    /**
     * Enables heartbeat usage with specific parameters.
     *
     * @param intervalMillis The delay between heartbeats, in milliseconds.
     * @param sendImmediatelyOnStart If true, sends an initial heartbeat immediately on SDK start.
     */
    data class Enabled(val intervalMillis: Long, val sendImmediatelyOnStart: Boolean = false) : HeartbeatMode

    /**
     * Disables heartbeat sending entirely.
     *
     * Useful for low-power scenarios or when presence is implied by frequent user activity.
     */
    data object Disabled : HeartbeatMode
}
