package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord

/**
 * Local queue of log records waiting for delivery; batches and exports read the oldest first.
 */
interface LocalLogDataSource {
    suspend fun append(logRecord: AlmeTroLogRecord)

    /**
     * Appends the records in list order, so the first of them is read first.
     */
    suspend fun appendAll(logRecords: List<AlmeTroLogRecord>)

    /** Returns the oldest records, at most [limit] of them, or all when it is null. */
    suspend fun getBatch(limit: Int?): List<QueuedLogRecord>

    suspend fun deleteBatchByIds(ids: List<String>)

    /** Deletes up to [count] of the oldest records, skipping those in [excludedIds]. */
    suspend fun deleteOldest(count: Int, excludedIds: Set<String>)

    suspend fun clear()

    suspend fun export(limit: Int?): List<AlmeTroLogRecord>

    /**
     * Counts every queued record, the same number an unlimited getBatch returns.
     */
    suspend fun count(): Int
}

/**
 * A queued record with the id the queue stores it under.
 */
data class QueuedLogRecord(
    val queueId: String,
    val record: AlmeTroLogRecord,
)
