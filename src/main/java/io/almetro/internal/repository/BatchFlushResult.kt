package io.almetro.internal.repository

/**
 * Result of a single batch processing attempt.
 *
 * @property flushedCount Number of items successfully attempted for flush in this batch.
 * @property shouldStop True when processing should stop immediately.
 */
internal data class BatchFlushResult(
    val flushedCount: Int,
    val shouldStop: Boolean,
)
