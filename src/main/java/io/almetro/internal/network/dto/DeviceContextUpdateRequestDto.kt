/*
 * Serializable request body carrying a device id and request time, with optional geolocation and
 * metadata that default to null.
 */
package io.almetro.internal.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceContextUpdateRequestDto(
    val requestTime: Instant,
    val deviceId: String,
    val geolocation: DeviceGeolocationDto? = null,
    /** Arbitrary device metadata as string key-value pairs. */
    val metadata: Map<String, String>? = null,
)
