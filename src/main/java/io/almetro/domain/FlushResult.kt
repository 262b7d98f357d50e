package io.almetro.domain

/**
 * Metrics summary returned after a flush operation completes.
 */
data class FlushResult(
    /**
     * The number of log records successfully flushed.
     */
    val flushedLogCount: Int,
    /**
     * The number of log records that failed to flush.
     */
    val failedLogCount: Int
)
