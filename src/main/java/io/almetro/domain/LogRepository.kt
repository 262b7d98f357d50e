package io.almetro.domain

/**
 * Handles storing, querying, and flushing log records.
 */
interface LogRepository {
    /** Appends a single log record. */
    suspend fun append(logRecord: AlmeTroLogRecord)

    /** Appends multiple log records, one at a time via [append]. */
    suspend fun appendAll(logRecords: List<AlmeTroLogRecord>) {
        // Records are appended sequentially in list order; an empty list appends nothing, and if
        // one append throws, earlier records stay appended and later ones are skipped.
        logRecords.forEach { append(it) }
    }

    /** Synchronizes unsynced logs. */
    suspend fun flush(): FlushResult

    /** Clears stored log records. */
    suspend fun clear()

    /** Retrieves log records for export, limited to [limit] records if provided. */
    suspend fun export(limit: Int? = null): List<AlmeTroLogRecord>

    /** Returns the number of unsynced log records. */
    suspend fun getUnsyncedCount(): Int
}
