/*
 * Maps an AlmeTroConfig and a caller-supplied client id into an AlmeTroIdentity, reading the app
 * id and device name from clientIdentityProvider.
 */
package io.almetro.internal.util

import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AlmeTroIdentity

internal object ConfigExtension {

    fun AlmeTroConfig.toIdentity(clientId: String) = AlmeTroIdentity(
        clientId = clientId,
        publicId = clientIdentityProvider.appId,
        applicationVersion = applicationVersion,
        deviceName = clientIdentityProvider.deviceName
    )
}
