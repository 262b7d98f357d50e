package io.almetro.domain

/**
 * Contains device geolocation data.
 */
data class DeviceGeolocationData(
    /**
     * The latitude of the device.
     */
    val latitude: Double,
    /**
     * The longitude of the device.
     */
    val longitude: Double,
    /**
     * The accuracy of the location fix in meters, if available.
     */
    val accuracyMeters: Double? = null
)
