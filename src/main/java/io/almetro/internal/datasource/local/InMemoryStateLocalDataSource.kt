package io.almetro.internal.datasource.local

import io.almetro.domain.AppState

/**
 * [StateLocalDataSource] for a platform without a database; the state is lost when the process
 * ends.
 */
internal class InMemoryStateLocalDataSource : StateLocalDataSource {
    /**
     * Volatile so a state set on one thread is seen by the next read on any other; the last write
     * wins.
     */
    @Volatile
    private var appState = UNREGISTERED

    override suspend fun getAppState(): AppState = appState

    override suspend fun setAppState(appState: AppState) {
        this.appState = appState
    }

    override suspend fun clear() {
        appState = UNREGISTERED
    }

    private companion object {
        // The same state the Room source reports before anything is stored.
        val UNREGISTERED = AppState(isAlreadyRegistered = false, clientId = "")
    }
}
