package io.almetro.runtime

import io.almetro.domain.DeviceGeolocationData

/**
 * The host's metadata: what each log record carries, and the device's metadata and location sent
 * with its registration and heartbeats. Each returns nothing by default.
 */
interface MetadataProvider {
    /**
     * May throw; the tests show logging and registration go on, with device metadata sent empty.
     */
    fun provideLogMetadata(): Map<String, String> = emptyMap()

    fun provideDeviceMetadata(): Map<String, String> = emptyMap()

    fun provideDeviceGeolocation(): DeviceGeolocationData? = null
}
