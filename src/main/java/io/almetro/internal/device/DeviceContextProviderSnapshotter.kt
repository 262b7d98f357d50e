package io.almetro.internal.device

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.runtime.MetadataProvider

/**
 * Reads the host's device metadata and geolocation from its [MetadataProvider].
 */
internal class DeviceContextProviderSnapshotter(
    private val provider: MetadataProvider?,
    private val logger: InternalSdkLogger,
) {
    /**
     * A missing or failing provider yields an empty snapshot, so registration and heartbeats go on
     * without the host's context.
     */
    fun snapshot(): DeviceContextSnapshot {
        val provider = provider ?: return DeviceContextSnapshot()
        // One runCatching covers both reads, so if either provider call throws, the snapshot drops
        // geolocation and metadata alike.
        return runCatching {
            DeviceContextSnapshot(
                geolocation = provider.provideDeviceGeolocation()?.toDto(),
                // Copied so later changes by the provider do not alter a snapshot already taken.
                metadata = provider.provideDeviceMetadata().toMap(),
            )
        }.getOrElse {
            // Logged at DEBUG without the throwable, so a failing provider stays quiet at higher
            // levels.
            logger.log(AlmeTroLogLevel.DEBUG, "Device context provider failed")
            DeviceContextSnapshot()
        }
    }
}
