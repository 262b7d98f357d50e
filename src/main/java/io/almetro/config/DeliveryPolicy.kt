package io.almetro.config

/**
 * Defines rules for event delivery in AlmeTro presence and error reporting.
 *
 * This configuration allows fine-tuning of retry behaviors and offline persistence
 * based on application-specific needs and constraints.
 *
 * Used internally by the AlmeTro SDK for all event sending operations.
 */
data class DeliveryPolicy(

    /**
     * Whether failed events should be queued and retried later.
     *
     * If `true`, events that fail to send will be cached in a local queue
     * and resent in a future call. Useful for unreliable connectivity scenarios.
     */
    val shouldStoreOffline: Boolean = true,

    /**
     * Number of retry attempts for failed event delivery.
     *
     * Applies per batch or per event depending on implementation.
     * Set to `0` to disable retries altogether.
     */
    val retryCountOnError: Int = 3,

    /**
     * Delay in milliseconds between retry attempts.
     *
     * Used to prevent immediate retries and reduce network pressure.
     */
    val retryDelayMillis: Long = 1000L
)
