package io.almetro.internal.datasource.local

import io.almetro.domain.AppState

/** Local data source for SDK-managed client state. */
interface StateLocalDataSource {
    /** Reads the current app state (registration status + clientId). */
    suspend fun getAppState(): AppState

    /** Persists [appState], overwriting prior values. */
    suspend fun setAppState(appState: AppState)

    /** Clears all local state. */
    suspend fun clear()
}
