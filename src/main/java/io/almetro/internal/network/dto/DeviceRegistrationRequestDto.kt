/*
 * Serializable request body carrying a device's id, name and request time, with optional
 * geolocation and metadata defaulting to empty.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
internal data class DeviceRegistrationRequestDto(
    val requestTime: Instant,
    val deviceId: String,
    val name: String,
    val geolocation: DeviceGeolocationDto? = null,
    val metadata: Map<String, String> = emptyMap()
)
