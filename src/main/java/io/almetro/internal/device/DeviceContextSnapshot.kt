package io.almetro.internal.device

import io.almetro.domain.DeviceGeolocationData
import io.almetro.internal.network.dto.DeviceGeolocationDto

/**
 * The device's metadata and location at one moment, as registration and heartbeats send them;
 * empty by default.
 */
internal data class DeviceContextSnapshot(
    val geolocation: DeviceGeolocationDto? = null,
    val metadata: Map<String, String> = emptyMap(),
)

/**
 * Copies the three fields as they are; no range check on latitude or longitude happens here.
 */
internal fun DeviceGeolocationData.toDto(): DeviceGeolocationDto = DeviceGeolocationDto(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracyMeters,
)
