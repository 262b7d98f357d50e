package io.almetro.config

/**
 * Defines when the SDK should flush/send queued events to the AlmeTro Relay.
 *
 * The SDK collects events (batches and errors) in memory and/or persistent storage. Depending on the
 * configured flush policy, these events may be sent automatically or manually.
 *
 * This allows for control over network usage, responsiveness, and lifecycle awareness.
 */
sealed interface FlushPolicy {

    /**
     * No automatic flushing.
     *
     * Events are stored but not sent until the host explicitly calls
     * `AlmeTroSdk.getInstance().flush()`.
     */
    data object OnDemand : FlushPolicy

    /**
     * Flush automatically when the app moves to the background.
     *
     * Useful for reducing power usage and ensuring delivery without blocking user-facing interactions.
     */
    data object OnAppBackground : FlushPolicy

    /**
     * Flush events in both situations:
     * - When the app moves to the background
     * - When the host explicitly calls `flush()`
     *
     * Combines reliability with manual control.
     */
    data object OnAppBackgroundAndOnDemand : FlushPolicy
}
