package io.almetro.internal.datasource.local

import io.almetro.domain.AppState
import io.almetro.internal.persistence.APP_STATE_SINGLETON_ID
import io.almetro.internal.persistence.StateDao
import io.almetro.internal.persistence.StateEntityMapper

/**
 * Room-backed [StateLocalDataSource] that persists registration state via a
 * Room singleton row (`id == 1`).
 *
 * Error handling:
 * - Propagates any SQLite/Room errors as exceptions.
 */
internal class RoomStateLocalDataSource(
    private val stateDao: StateDao,
) : StateLocalDataSource {
    override suspend fun getAppState(): AppState {
        val entity = stateDao.getAppState(APP_STATE_SINGLETON_ID)
        // A singleton row with a blank client id counts as missing here, so recovery runs.
        if (entity != null && entity.clientId.isNotBlank()) {
            return StateEntityMapper.toDomain(entity)
        }

        // Singleton row has no client id: recover the latest registered row and write it back.
        val recovered = stateDao.getLatestRegisteredAppState()?.let { StateEntityMapper.toDomain(it) }
        // Writing the recovered state back fills the singleton row, so later reads return it at
        // once.
        if (recovered != null) {
            setAppState(recovered)
            return recovered
        }

        // With no registered row, a stored but blank singleton is returned as it is; only a
        // missing row yields the unregistered default.
        return entity?.let { StateEntityMapper.toDomain(it) } ?: AppState(isAlreadyRegistered = false, clientId = "")
    }

    override suspend fun setAppState(appState: AppState) {
        stateDao.setAppState(StateEntityMapper.toEntity(appState))
    }

    override suspend fun clear() {
        stateDao.clearAll()
    }
}
