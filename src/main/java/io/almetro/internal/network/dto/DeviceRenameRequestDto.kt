/*
 * Serializable request body pairing a device id with the name to assign.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRenameRequestDto(
    val deviceId: String,
    val name: String
)
