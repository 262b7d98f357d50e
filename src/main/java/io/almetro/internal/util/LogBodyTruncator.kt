/*
 * Shortens log bodies to a UTF-8 byte budget, keeping whole code points and appending a marker.
 * The marker's bytes count against the budget, so the output never exceeds maxBytes unless
 * maxBytes is smaller than the marker itself.
 */
package io.almetro.internal.util

internal object LogBodyTruncator {
    internal const val MAX_BODY_BYTES = 16 * 1024
    internal const val TRUNCATION_SUFFIX = "[TRUNCATED]"

    private val suffixBytes = TRUNCATION_SUFFIX.encodeToByteArray().size

    fun truncate(body: String, maxBytes: Int = MAX_BODY_BYTES): String {
        if (body.encodeToByteArray().size <= maxBytes) {
            return body
        }

        // For example, with maxBytes 20 and the 11-byte "[TRUNCATED]" marker, 20 - 11 = 9 bytes
        // remain for the prefix.
        val maxPrefixBytes = maxBytes - suffixBytes
        if (maxPrefixBytes <= 0) {
            return TRUNCATION_SUFFIX
        }

        var currentBytes = 0
        val prefix = buildString {
            var index = 0
            while (index < body.length) {
                val charCount = codePointCharCount(body, index)
                val nextChunk = body.substring(index, index + charCount)
                val nextBytes = nextChunk.encodeToByteArray().size
                // A multi-byte code point that would cross the limit is dropped whole, so the
                // prefix may end short of maxPrefixBytes.
                if (currentBytes + nextBytes > maxPrefixBytes) {
                    break
                }

                append(nextChunk)
                currentBytes += nextBytes
                index += charCount
            }
        }

        return prefix + TRUNCATION_SUFFIX
    }

    // Keeps surrogate pairs together so the prefix never ends in half a code point.
    private fun codePointCharCount(value: String, index: Int): Int {
        if (index + 1 >= value.length) {
            return 1
        }

        val current = value[index]
        val next = value[index + 1]
        return if (current.isHighSurrogate() && next.isLowSurrogate()) 2 else 1
    }
}
