/*
 * Declares a remote heartbeat call that sends a request DTO and returns an Instant.
 */
package io.almetro.internal.datasource.remote

import io.almetro.internal.network.dto.HeartbeatRequestDto
import kotlin.time.Instant

internal interface RemoteHeartbeatDataSource {
    suspend fun heartbeat(heartbeatRequestDto: HeartbeatRequestDto): Instant
}
