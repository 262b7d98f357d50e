/*
 * Serializable request body that sends a batch of technical log entries with one timestamp and
 * auth block.
 */
package io.almetro.internal.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
internal data class TechnicalLogBatchRequestDto(
    val requestTime: Instant,
    val auth: AuthLogRequestDto,
    val logs: List<TechnicalLogRequestDto>,
)
