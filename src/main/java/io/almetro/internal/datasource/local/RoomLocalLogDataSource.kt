/*
 * Converts domain log records to entities with a generated id and a clock timestamp, stores them
 * through the DAO, and maps them back on read. Reads pair each record with its entity id as
 * queueId, so a caller can later delete exactly the rows it fetched via deleteBatchByIds. A null
 * limit reads every row. Pruning can spare ids that are still in use.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord
import io.almetro.internal.persistence.LogRecordDao
import io.almetro.internal.persistence.LogRecordEntityMapper
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator

/**
 * Room-backed [LocalLogDataSource] that persists logs into SQLite via Room.
 *
 * Each record gets an id from [IdGenerator], which is surfaced as
 * [QueuedLogRecord.queueId]. Batch appends offset the creation timestamp by
 * the record's index so the records of one batch keep their order.
 *
 * Error handling:
 * - Propagates any SQLite/Room errors as exceptions.
 */
internal class RoomLocalLogDataSource(
    private val dao: LogRecordDao,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
) : LocalLogDataSource {
    override suspend fun append(logRecord: AlmeTroLogRecord) {
        val entity =
            LogRecordEntityMapper.toEntity(
                id = idGenerator.generate(),
                logRecord = logRecord,
                createdAtUtcMillis = clock.currentTimeMillis(),
            )
        dao.insert(entity)
    }

    override suspend fun appendAll(logRecords: List<AlmeTroLogRecord>) {
        // An empty list returns before the clock is read or insertAll is called.
        if (logRecords.isEmpty()) return
        // The clock is read once per batch; with base 1000, three records get timestamps 1000,
        // 1001 and 1002.
        val baseTimestamp = clock.currentTimeMillis()
        val entities =
            logRecords.mapIndexed { index, record ->
                LogRecordEntityMapper.toEntity(
                    id = idGenerator.generate(),
                    logRecord = record,
                    createdAtUtcMillis = baseTimestamp + index,
                )
            }
        dao.insertAll(entities)
    }

    override suspend fun getBatch(limit: Int?): List<QueuedLogRecord> {
        // With a null limit, getAll is used instead of a limited query.
        val entities = limit?.let { dao.getBatch(it) } ?: dao.getAll()
        return entities.map { entity ->
            QueuedLogRecord(queueId = entity.id, record = LogRecordEntityMapper.toDomain(entity))
        }
    }

    override suspend fun deleteBatchByIds(ids: List<String>) {
        if (ids.isEmpty()) return
        dao.deleteByIds(ids)
    }

    override suspend fun deleteOldest(
        count: Int,
        excludedIds: Set<String>,
    ) {
        if (count <= 0) return
        // An empty exclusion set takes the plain query, so no empty id list reaches
        // deleteOldestExcluding.
        if (excludedIds.isEmpty()) {
            dao.deleteOldest(count)
        } else {
            dao.deleteOldestExcluding(count, excludedIds.toList())
        }
    }

    override suspend fun clear() {
        dao.clearAll()
    }

    override suspend fun export(limit: Int?): List<AlmeTroLogRecord> {
        val entities = limit?.let { dao.exportLimited(it) } ?: dao.getAll()
        return entities.map { LogRecordEntityMapper.toDomain(it) }
    }

    override suspend fun count(): Int {
        return dao.countAll()
    }
}
