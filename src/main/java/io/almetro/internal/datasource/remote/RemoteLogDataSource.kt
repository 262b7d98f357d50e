/*
 * Declares sending technical and business log batches to the remote side, each batch paired with
 * an app state.
 */
package io.almetro.internal.datasource.remote

import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord

internal interface RemoteLogDataSource {
    suspend fun sendTechnicalLogs(
        logs: List<TechnicalLogRecord>,
        appState: AppState,
    )

    suspend fun sendBusinessLogs(
        logs: List<BusinessLogRecord>,
        appState: AppState,
    )
}
