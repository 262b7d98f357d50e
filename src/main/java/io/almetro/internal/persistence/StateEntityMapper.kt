package io.almetro.internal.persistence

import io.almetro.domain.AppState

/**
 * Moves app state between the stored entity and the domain model; the entity id is not carried
 * over.
 */
object StateEntityMapper {

    /**
     * Converts a Room [AppStateEntity] into the domain-level [AppState].
     */
    fun AppStateEntity.toDomain(): AppState = AppState(
        isAlreadyRegistered = isAlreadyRegistered,
        clientId = clientId
    )

    /**
     * Converts a domain-level [AppState] into a Room [AppStateEntity].
     */
    fun AppState.toEntity(): AppStateEntity = AppStateEntity(
        isAlreadyRegistered = isAlreadyRegistered,
        clientId = clientId
    )
}
