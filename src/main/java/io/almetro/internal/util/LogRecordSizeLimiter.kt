/*
 * Caps log record size: bodies go through LogBodyTruncator's 16 KiB limit, while metadata is kept
 * only if its JSON form fits within 4 KiB.
 */
package io.almetro.internal.util

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object LogRecordSizeLimiter {
    internal const val MAX_METADATA_BYTES = 4 * 1024

    private val metadataSerializer = MapSerializer(String.serializer(), String.serializer())

    fun truncateBody(body: String): String = LogBodyTruncator.truncate(body)

    // Oversized metadata is dropped as a whole rather than trimmed.
    fun sanitizeMetadata(metadata: Map<String, String>): Map<String, String> {
        // Size is measured on the JSON encoding, so quotes, braces and escapes count toward the
        // limit.
        val metadataBytes = Json.encodeToString(metadataSerializer, metadata).encodeToByteArray().size
        return if (metadataBytes <= MAX_METADATA_BYTES) metadata else emptyMap()
    }
}
