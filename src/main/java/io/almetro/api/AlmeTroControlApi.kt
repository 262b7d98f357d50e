package io.almetro.api

import io.almetro.domain.AlmeTroLogRecord

/**
 * Host controls over delivery, stored data, the device and the SDK's lifecycle. Failures are
 * reported through the SDK's logger and hooks rather than thrown, except where a call says so.
 */
interface AlmeTroControlApi {
    /** Starts delivering the queued records and returns at once. */
    fun flush()

    /** Delivers the queued records and returns once the flush has ended. */
    suspend fun flushBlocking()

    /** Renames the registered device; a blank [name] throws IllegalArgumentException. */
    suspend fun renameDevice(name: String)

    /** Starts removing every stored record and the stored registration, and returns at once. */
    fun clearAllData()

    /** Removes every stored record and the stored registration before it returns. */
    suspend fun clearAllDataBlocking()

    /** Returns the queued records oldest first, at most [limit] of them when it is given. */
    fun exportData(limit: Int? = null): List<AlmeTroLogRecord>

    /** Returns how many records wait in the local queue. */
    fun getQueueSize(): Int

    /** Returns how many records have not been delivered yet. */
    fun getUnsyncedLogCount(): Int

    /** Tells the SDK the host moved to the background, which flushes under the background policies. */
    fun notifyAppBackgrounded()

    /** Stops the SDK's background work; queued records stay stored. */
    fun shutdown()

    /** Sets the process id applied to records logged without one; null clears it. */
    fun setGlobalProcessId(processId: String?)

    /** Clears the process id set by [setGlobalProcessId]. */
    fun clearGlobalProcessId()
}
