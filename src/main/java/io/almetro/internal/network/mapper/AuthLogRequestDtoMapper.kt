/*
 * Copies the identity's client id, public id and application version into the auth block that each
 * log batch request carries.
 */
package io.almetro.internal.network.mapper

import io.almetro.domain.AlmeTroIdentity
import io.almetro.internal.network.dto.AuthLogRequestDto

internal object AuthLogRequestDtoMapper {
    fun map(identity: AlmeTroIdentity): AuthLogRequestDto {
        return AuthLogRequestDto(
            clientId = identity.clientId,
            publicId = identity.publicId,
            applicationVersion = identity.applicationVersion
        )
    }
}
