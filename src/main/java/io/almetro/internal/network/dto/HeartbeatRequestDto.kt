package io.almetro.internal.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Represents a request dto for heartbeat endpoint
 */
@Serializable
internal data class HeartbeatRequestDto(
    val requestTime: Instant,
    val publicId: String,
    val deviceId: String,
    val geolocation: DeviceGeolocationDto? = null,
    val metadata: Map<String, String> = emptyMap()
)
