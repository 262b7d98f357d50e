/*
 * Declares the remote calls that register a device, rename it and update its context, each taking
 * its own request DTO. Only registration must be implemented, while rename and context update
 * default to doing nothing.
 */
package io.almetro.internal.datasource.remote

import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.DeviceRenameRequestDto

internal interface RemoteDeviceRegistrationDataSource {
    suspend fun deviceRegistration(deviceRegistrationRequestDto: DeviceRegistrationRequestDto)

    suspend fun renameDevice(deviceRenameRequestDto: DeviceRenameRequestDto) = Unit

    suspend fun updateDeviceContext(deviceContextUpdateRequestDto: DeviceContextUpdateRequestDto) = Unit
}
