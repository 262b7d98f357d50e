package io.almetro.runtime

import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import kotlin.time.Instant

/**
 * Callbacks on the SDK's events. Every one does nothing by default, so a host overrides only those
 * it wants.
 */
interface AlmeTroHooks {
    fun onFlushStarted() = Unit

    /**
     * Receives how many records the pass sent; a pass whose every send fails reports 0.
     */
    fun onFlushCompleted(flushedLogCount: Int) = Unit

    fun onDataCleared() = Unit

    /** Receives the relay's time from the heartbeat's answer. */
    fun onHeartbeat(serverTime: Instant) = Unit

    /** Receives each failure that the SDK reports instead of throwing. */
    fun onError(throwable: Throwable) = Unit

    /**
     * Fires for each record, even one a full queue trims later.
     */
    fun onTechnicalLogRecorded(record: TechnicalLogRecord) = Unit

    fun onBusinessLogRecorded(record: BusinessLogRecord) = Unit
}
