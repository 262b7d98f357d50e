package io.almetro.internal.device

import io.almetro.api.AlmeTroDeviceContextApi
import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.DeviceGeolocationData
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.Clock

/**
 * Sends the host's device context updates for the registered device. Failures are reported
 * through the error handler instead of being thrown to the caller.
 */
internal class AlmeTroDeviceContextApiImpl(
    private val clock: Clock,
    hooks: AlmeTroHooks?,
    private val sdkLogger: InternalSdkLogger,
    private val deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
) : AlmeTroDeviceContextApi {
    private val errorHandler = ErrorHandler(sdkLogger, hooks)

    /**
     * With both arguments null, the update still goes out, carrying only requestTime and deviceId.
     */
    override suspend fun updateDeviceContext(
        geolocationData: DeviceGeolocationData?,
        metadata: Map<String, String>?,
    ) {
        // The clock is read inside the registered-device block, so requestTime is taken after any
        // registration that block waits for, not at the call.
        runCatching {
            // Sent inside a registered-device context, like a rename, so the request always
            // carries the current clientId and a forgotten device registers again.
            deviceRegistrationCoordinator.withRegisteredDevice { appState ->
                remoteDeviceRegistrationDataSource.updateDeviceContext(
                    DeviceContextUpdateRequestDto(
                        requestTime = clock.now(),
                        deviceId = appState.clientId,
                        geolocation = geolocationData?.toDto(),
                        metadata = metadata,
                    ),
                )
            }
            // Logged only when the whole block succeeded; a failure goes to the error handler
            // instead.
            sdkLogger.log(AlmeTroLogLevel.INFO, "Device context updated")
        }.onFailure { throwable ->
            errorHandler.handle("updateDeviceContext", throwable)
        }
    }
}
