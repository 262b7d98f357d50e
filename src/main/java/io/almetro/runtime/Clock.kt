package io.almetro.runtime

import kotlin.time.Instant

/**
 * The SDK's source of time, for record timestamps and request times.
 */
interface Clock {
    /** Milliseconds since the epoch, in UTC. */
    fun currentTimeMillis(): Long

    /** The same moment as [currentTimeMillis], as an Instant. */
    fun now(): Instant = Instant.fromEpochMilliseconds(currentTimeMillis())
}

/**
 * The system's wall clock, which [io.almetro.api.AlmeTroSdk.initialize] uses by default.
 */
object SystemClock : Clock {
    /**
     * Wall time can jump when the system clock is set, so timestamps need not increase.
     */
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
