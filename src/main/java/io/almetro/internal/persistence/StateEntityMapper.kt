package io.almetro.internal.persistence

import io.almetro.domain.AppState

/**
 * Moves app state between the stored entity and the domain model; the entity id is not carried
 * over.
 */
internal object StateEntityMapper {

    /**
     * Converts a Room [AppStateEntity] into the domain-level [AppState].
     */
    fun toDomain(entity: AppStateEntity): AppState = AppState(
        isAlreadyRegistered = entity.isAlreadyRegistered,
        clientId = entity.clientId
    )

    /**
     * Converts a domain-level [AppState] into a Room [AppStateEntity].
     */
    fun toEntity(appState: AppState): AppStateEntity = AppStateEntity(
        isAlreadyRegistered = appState.isAlreadyRegistered,
        clientId = appState.clientId
    )
}
