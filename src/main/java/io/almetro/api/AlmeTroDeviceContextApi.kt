/*
 * Declares how device context gets updated. Each one-field helper forwards to updateDeviceContext
 * with only its own argument and leaves the other parameter null.
 */
package io.almetro.api

import io.almetro.domain.DeviceGeolocationData

interface AlmeTroDeviceContextApi {
    suspend fun updateDeviceContext(
        geolocationData: DeviceGeolocationData? = null,
        metadata: Map<String, String>? = null,
    )

    suspend fun updateDeviceMetadata(metadata: Map<String, String>) {
        updateDeviceContext(metadata = metadata)
    }

    suspend fun updateDeviceGeolocation(geolocationData: DeviceGeolocationData) {
        updateDeviceContext(geolocationData = geolocationData)
    }
}
