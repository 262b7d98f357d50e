/*
 * Holds the queue in a list behind one coroutine Mutex that every read and write takes for its
 * whole step; each appended record gets the next counter value, from 0 up, as its queue id, which
 * the deletes match against.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [LocalLogDataSource] for a platform without a database: records live in insertion order, which
 * is oldest first, and are lost when the process ends.
 */
internal class InMemoryLocalLogDataSource : LocalLogDataSource {
    private val mutex = Mutex()
    private val records = mutableListOf<QueuedLogRecord>()
    private var nextId = 0L

    override suspend fun append(logRecord: AlmeTroLogRecord) = appendAll(listOf(logRecord))

    override suspend fun appendAll(logRecords: List<AlmeTroLogRecord>) = mutex.withLock {
        logRecords.forEach { records += QueuedLogRecord(queueId = (nextId++).toString(), record = it) }
    }

    /**
     * A null limit returns the whole queue, and a limit past the end returns every record.
     */
    override suspend fun getBatch(limit: Int?): List<QueuedLogRecord> = mutex.withLock {
        records.take(limit ?: records.size)
    }

    override suspend fun deleteBatchByIds(ids: List<String>) {
        val idSet = ids.toSet()
        mutex.withLock { records.removeAll { it.queueId in idSet } }
    }

    /**
     * Example: ids 0 to 4 queued, count 2, excludedIds {0}: records 1 and 2 go; a negative count
     * removes none.
     */
    override suspend fun deleteOldest(count: Int, excludedIds: Set<String>) {
        mutex.withLock {
            val oldest = records.filter { it.queueId !in excludedIds }.take(count.coerceAtLeast(0))
            records.removeAll(oldest.toSet())
        }
    }

    override suspend fun clear() = mutex.withLock { records.clear() }

    override suspend fun export(limit: Int?): List<AlmeTroLogRecord> =
        getBatch(limit).map(QueuedLogRecord::record)

    override suspend fun count(): Int = mutex.withLock { records.size }
}
