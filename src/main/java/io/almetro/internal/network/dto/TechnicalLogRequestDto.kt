/*
 * Holds one technical log entry for serialization, where only the client creation time and
 * severity are required.
 */
package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoding accepts input that leaves them out.
 */
@Serializable
internal data class TechnicalLogRequestDto(
    val processId: String? = null,
    val clientCreateDateTime: String,
    val tag: String? = null,
    val body: String? = null,
    val metadata: Map<String, String>? = null,
    val severity: EventLogTypeSeverityDto,
)
