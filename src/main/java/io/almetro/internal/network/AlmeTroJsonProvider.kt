package io.almetro.internal.network

import kotlinx.serialization.json.Json

/**
 * Holds the one Json that the HttpClient and every remote source share, so they encode and decode
 * alike.
 */
internal object AlmeTroJsonProvider {
    /** Ignores unknown keys, so fields the relay adds to its answers do not break decoding. */
    val instance: Json = Json { ignoreUnknownKeys = true }
}
