/*
 * Client and public identifiers with the application version, serialized via
 * kotlinx.serialization.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthLogRequestDto(
    val clientId: String,
    val publicId: String,
    val applicationVersion: String,
)
