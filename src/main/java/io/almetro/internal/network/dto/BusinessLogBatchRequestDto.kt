/*
 * Bundles business log entries with a request timestamp and the client identity from
 * AuthLogRequestDto into one serializable batch.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
internal data class BusinessLogBatchRequestDto(
    val requestTime: Instant,
    val auth: AuthLogRequestDto,
    val logs: List<BusinessLogRequestDto>
)
