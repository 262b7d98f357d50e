/*
 * Turns stored technical or business log records into batch request DTOs. Each DTO is stamped with
 * an identity built from the config and the current client id, plus the injected clock.
 */
package io.almetro.internal.network

import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.network.dto.BusinessLogBatchRequestDto
import io.almetro.internal.network.dto.TechnicalLogBatchRequestDto
import io.almetro.internal.network.mapper.LogBatchRequestDtoMapper
import io.almetro.internal.util.ConfigExtension.toIdentity
import io.almetro.runtime.Clock

internal class BatchPayloadFactory(
    private val almeTroConfig: AlmeTroConfig,
    private val stateLocalDataSource: StateLocalDataSource,
    private val clock: Clock,
) {
    /**
     * If the caller passes an AppState, the local data source is not read. If it passes null, the
     * stored state is loaded first to get its clientId.
     */
    suspend fun createTechnicalBatch(logs: List<TechnicalLogRecord>, appState: AppState? = null): TechnicalLogBatchRequestDto {
        val state = appState ?: stateLocalDataSource.getAppState()
        val identity = almeTroConfig.toIdentity(state.clientId)
        return LogBatchRequestDtoMapper.mapTechnicalBatch(logs, identity, clock)
    }

    /**
     * This mirrors createTechnicalBatch for business records. The appState shortcut and the
     * identity derivation work the same way.
     */
    suspend fun createBusinessBatch(logs: List<BusinessLogRecord>, appState: AppState? = null): BusinessLogBatchRequestDto {
        val state = appState ?: stateLocalDataSource.getAppState()
        val identity = almeTroConfig.toIdentity(state.clientId)
        return LogBatchRequestDtoMapper.mapBusinessBatch(logs, identity, clock)
    }
}
