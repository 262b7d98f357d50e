/*
 * Gzips a byte array in memory with okio and returns the compressed bytes.
 */
package io.almetro.internal.network

import okio.Buffer
import okio.GzipSink

internal object GzipCompressor {
    fun compress(bytes: ByteArray): ByteArray {
        val buffer = Buffer()
        val gzipSink = GzipSink(buffer)

        try {
            gzipSink.write(Buffer().write(bytes), bytes.size.toLong())
        } finally {
            // Closing writes the gzip trailer, so the buffer is complete only after this runs.
            gzipSink.close()
        }

        return buffer.readByteArray()
    }
}
