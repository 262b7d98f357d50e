/*
 * Serializable coordinates with an optional accuracy in meters, nested inside device context
 * update requests.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceGeolocationDto(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
)
