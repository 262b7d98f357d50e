package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

/**
 * Request model for one business log in a batch.
 */
@Serializable
internal data class BusinessLogRequestDto(
    val processId: String? = null,
    val clientCreateDateTime: String,
    val tag: String? = null,
    val body: String? = null,
    val metadata: Map<String, String>? = null,
    val eventLogTypeName: String? = null
)
