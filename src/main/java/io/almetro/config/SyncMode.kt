package io.almetro.config

/**
 * Sealed interface defining the synchronization trigger behavior for the SDK.
 */
sealed interface SyncMode {
    /**
     * Synchronize logs immediately.
     */
    data object Immediate : SyncMode

    /**
     * Synchronize logs in batches once the local log count reaches [logCount].
     * @param logCount The number of logs required to trigger a synchronization flush.
     */
    data class BatchedBySize(val logCount: Int) : SyncMode

    /**
     * Synchronize logs on a periodic time interval.
     * @param syncIntervalMillis The interval in milliseconds between sync attempts.
     */
    data class BatchedByTime(
        val syncIntervalMillis: Long
    ) : SyncMode
}
