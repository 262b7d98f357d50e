/*
 * Keeps log records in a local queue and delivers them to a remote endpoint in batches. Appends
 * store records under queueMutex, trim the queue to maxQueueSize and, depending on the sync mode,
 * emit a flush request that a single collector launched at construction receives. A flush pass
 * holds flushMutex and repeatedly loads up to 50 records, marks their IDs in-flight and sends
 * technical and business records as separate groups with retries. Each group is deleted locally
 * once sent, and then the batch's IDs are released and the queue is trimmed again. queueMutex is
 * only ever taken inside flushMutex, never the other way round.
 */
package io.almetro.internal.repository

import io.almetro.config.DeliveryPolicy
import io.almetro.config.AlmeTroConfig
import io.almetro.config.AlmeTroLogLevel
import io.almetro.config.SyncMode
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.FlushResult
import io.almetro.domain.LogRepository
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.QueuedLogRecord
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.RemoteLogDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.registration.DeviceLivenessProbe
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import io.almetro.runtime.AlmeTroCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates local queueing, flush orchestration and remote delivery.
 *
 * The repository keeps the queue consistent under concurrent `append` and `flush`
 * operations and serializes delivery with a mutex and a flush trigger flow.
 */
class DefaultLogRepository internal constructor(
    private val localLogDataSource: LocalLogDataSource,
    private val remoteLogDataSource: RemoteLogDataSource,
    private val config: AlmeTroConfig,
    private val stateLocalDataSource: StateLocalDataSource,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    private val syncMode: SyncMode,
    private val deliveryPolicy: DeliveryPolicy,
    private val maxQueueSize: Int,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    internal val logger: InternalSdkLogger,
    coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
    private val deviceRegistrationCoordinator: DeviceRegistrationCoordinator =
        DeviceRegistrationCoordinator(
            config = config,
            stateLocalDataSource = stateLocalDataSource,
            remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            clock = clock,
            idGenerator = idGenerator,
            deviceContextProviderSnapshotter = DeviceContextProviderSnapshotter(
                null,
                logger = logger,
            ),
        ),
    private val deviceLivenessProbe: DeviceLivenessProbe? = null,
) : LogRepository {

    /**
     * Guards every local data source call and inFlightLogIds; flushMutex keeps whole flush passes
     * from overlapping, so two passes never load the same batch.
     */
    private val queueMutex = Mutex()
    private val flushMutex = Mutex()
    /**
     * With one buffer slot and the tryEmit result ignored, a burst of appends during a running
     * flush collapses into at most one pending request; further requests are dropped.
     */
    private val flushTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Queue IDs of the batch currently being sent; read and written only while queueMutex is held.
     */
    private val inFlightLogIds = mutableSetOf<String>()
    /**
     * Keeps the missing-prerequisites debug message to once per episode; a successful send or
     * clear() resets it.
     */
    private var hasLoggedDeferredSyncReason = false

    init {
        // Flush requests emitted on the trigger are processed by a single collector.
        coroutineScope.launch {
            // Inside launch, plain `this` would be the coroutine scope, so the repository is named
            // explicitly.
            flushTrigger.collect(FlushQueueCollector(this@DefaultLogRepository))
        }
    }

    override suspend fun append(logRecord: AlmeTroLogRecord) {
        appendAll(listOf(logRecord))
    }

    override suspend fun appendAll(logRecords: List<AlmeTroLogRecord>) {
        // An empty list neither touches storage nor emits a flush request.
        if (logRecords.isEmpty()) {
            return
        }
        // The count is read in the same lock as the append and trim, so it reflects both.
        val currentCount = queueMutex.withLock {
            localLogDataSource.appendAll(logRecords)
            // Queue pressure is bounded by dropping the oldest persisted records first.
            enforceMaxQueueSize()
            localLogDataSource.count()
        }
        // Immediate and BatchedBySize trigger a flush here; BatchedByTime does not.
        when (syncMode) {
            is SyncMode.Immediate -> flushTrigger.tryEmit(Unit)
            is SyncMode.BatchedBySize -> {
                // With logCount 10, appends that leave 1 to 9 queued records emit nothing and the
                // one that reaches 10 emits; the count also includes records of a flush still in
                // progress.
                if (currentCount >= syncMode.logCount) {
                    flushTrigger.tryEmit(Unit)
                }
            }

            is SyncMode.BatchedByTime -> Unit
        }
    }

    /**
     * A direct call runs the same pass as triggered flushes and suspends on flushMutex while one
     * is already running.
     */
    override suspend fun flush(): FlushResult = processQueue()

    override suspend fun clear() {
        // inFlightLogIds is left alone, so a running flush keeps its IDs until releaseInFlight.
        queueMutex.withLock {
            localLogDataSource.clear()
            stateLocalDataSource.clear()
            hasLoggedDeferredSyncReason = false
        }
    }

    override suspend fun export(limit: Int?): List<AlmeTroLogRecord> = queueMutex.withLock {
        localLogDataSource.export(limit)
    }

    override suspend fun getUnsyncedCount(): Int = queueMutex.withLock {
        localLogDataSource.count()
    }

    internal suspend fun processQueue(): FlushResult = flushMutex.withLock {
        var totalFlushed = 0
        // The loop ends when storage returns an empty batch or a batch result asks to stop.
        while (true) {
            val batch = loadBatch(FLUSH_BATCH_SIZE)
            if (batch.isEmpty()) {
                break
            }
            // Records stay acquired in `inFlightLogIds` only for the duration of a batch.
            val result = try {
                // The finally releases the batch's IDs even if flushBatch throws, so they never
                // stay excluded from trimming.
                flushBatch(batch)
            } finally {
                releaseInFlight(batch)
            }
            totalFlushed += result.flushedCount
            // For example, 50 sent then 12 sent then an empty batch totals 62; a deferred group or
            // a zero-count batch stops the pass with records still queued.
            if (result.shouldStop) {
                break
            }
        }
        // failedLogCount is whatever remains queued at the end, including records appended while
        // the flush ran.
        buildFlushResult(totalFlushed)
    }

    private suspend fun loadBatch(batchSize: Int): List<QueuedLogRecord> = queueMutex.withLock {
        // A batch is marked in-flight before delivery so queue-size trimming
        // cannot delete records that are currently being sent.
        val batch = localLogDataSource.getBatch(batchSize)
        inFlightLogIds += batch.map(QueuedLogRecord::queueId)
        batch
    }

    private suspend fun flushBatch(batch: List<QueuedLogRecord>): BatchFlushResult {
        // A blank appId, secretKey or deviceName ends the pass before any send; the batch stays
        // queued untouched.
        if (resolveRemoteSyncPrerequisites() == null) {
            logDeferredSyncReasonIfNeeded()
            return BatchFlushResult(flushedCount = 0, shouldStop = true)
        }

        // Runs once per batch, only when a probe was supplied and the prerequisites are present.
        deviceLivenessProbe?.confirmDeviceIfDue()

        val technicalLogs = batch.filter { it.record is TechnicalLogRecord }
        val businessLogs = batch.filter { it.record is BusinessLogRecord }
        var flushedCount = 0

        // Technical and business records are sent separately, and local deletion
        // happens per successfully sent group.
        val technicalResult = flushTechnicalLogs(technicalLogs)
        flushedCount += technicalResult.flushedCount
        if (technicalResult.shouldStop) {
            return BatchFlushResult(flushedCount = flushedCount, shouldStop = true)
        }

        val businessResult = flushBusinessLogs(businessLogs)
        flushedCount += businessResult.flushedCount
        // For example, 30 technical and 20 business records sent give 50 and the loop continues;
        // if the business group is deferred, the result is 30 with a stop.
        return BatchFlushResult(flushedCount = flushedCount, shouldStop = businessResult.shouldStop || flushedCount == 0)
    }

    private suspend fun flushTechnicalLogs(logs: List<QueuedLogRecord>): BatchFlushResult {
        if (logs.isEmpty()) {
            return BatchFlushResult(flushedCount = 0, shouldStop = false)
        }
        val records = logs.map { it.record as TechnicalLogRecord }
        // On SENT the group is deleted and the method falls through to report its size; DEFERRED
        // returns early.
        when (sendTechnicalLogsWithRetry(records)) {
            SendResult.SENT -> deleteLogs(logs)
            SendResult.DEFERRED -> return deferLogs(logs)
        }
        return BatchFlushResult(flushedCount = records.size, shouldStop = false)
    }

    private suspend fun flushBusinessLogs(logs: List<QueuedLogRecord>): BatchFlushResult {
        if (logs.isEmpty()) {
            return BatchFlushResult(flushedCount = 0, shouldStop = false)
        }
        val records = logs.map { it.record as BusinessLogRecord }
        when (sendBusinessLogsWithRetry(records)) {
            SendResult.SENT -> deleteLogs(logs)
            SendResult.DEFERRED -> return deferLogs(logs)
        }
        return BatchFlushResult(flushedCount = records.size, shouldStop = false)
    }

    /**
     * Ends the flush after a group still failed its retries. Without offline storage the group is
     * dropped; either way it does not count as flushed.
     */
    private suspend fun deferLogs(logs: List<QueuedLogRecord>): BatchFlushResult {
        // With offline storage the records stay queued for a later pass; otherwise they are
        // deleted so no later pass retries them.
        if (!deliveryPolicy.shouldStoreOffline) deleteLogs(logs)
        return BatchFlushResult(flushedCount = 0, shouldStop = true)
    }

    private suspend fun deleteLogs(logs: List<QueuedLogRecord>) {
        queueMutex.withLock {
            localLogDataSource.deleteBatchByIds(logs.map { it.queueId })
        }
    }

    private suspend fun releaseInFlight(logs: List<QueuedLogRecord>) {
        queueMutex.withLock {
            // Once a batch leaves the flush path, its IDs become eligible again for
            // normal queue-size trimming if the local retention limit was exceeded.
            inFlightLogIds.removeAll(logs.map(QueuedLogRecord::queueId).toSet())
            // Appends during the flush could not delete in-flight records, so the queue may now
            // exceed maxQueueSize and is trimmed again.
            enforceMaxQueueSize()
        }
    }

    private suspend fun buildFlushResult(totalFlushed: Int): FlushResult = queueMutex.withLock {
        FlushResult(
            flushedLogCount = totalFlushed,
            failedLogCount = localLogDataSource.count(),
        )
    }

    private suspend fun enforceMaxQueueSize() {
        val currentCount = localLogDataSource.count()
        // Only logs that are not currently being flushed are eligible for deletion.
        // The queue is trimmed from the oldest persisted records first.
        val overflow = currentCount - maxQueueSize
        // For example, 105 queued with maxQueueSize 100 asks deleteOldest to remove 5 records,
        // skipping in-flight IDs.
        if (overflow <= 0) {
            return
        }
        localLogDataSource.deleteOldest(
            count = overflow,
            excludedIds = inFlightLogIds,
        )
    }

    private suspend fun sendTechnicalLogsWithRetry(logs: List<TechnicalLogRecord>): SendResult {
        return try {
            // Registration is resolved once, outside the retry loop.
            val appState = deviceRegistrationCoordinator.ensureRegistered()
            withRetry {
                remoteLogDataSource.sendTechnicalLogs(logs, appState)
            }
            // A successful send ends the deferred episode, so the next time prerequisites are
            // missing the message is logged again.
            hasLoggedDeferredSyncReason = false
            SendResult.SENT
        } catch (t: Throwable) {
            logger.log(AlmeTroLogLevel.WARN, "Failed to send technical logs", t)
            SendResult.DEFERRED
        }
    }

    private suspend fun sendBusinessLogsWithRetry(logs: List<BusinessLogRecord>): SendResult {
        return try {
            val appState = deviceRegistrationCoordinator.ensureRegistered()
            withRetry {
                remoteLogDataSource.sendBusinessLogs(logs, appState)
            }
            hasLoggedDeferredSyncReason = false
            SendResult.SENT
        } catch (t: Throwable) {
            logger.log(AlmeTroLogLevel.WARN, "Failed to send business logs", t)
            SendResult.DEFERRED
        }
    }

    /**
     * Being inline lets the `return` inside repeat's lambda leave withRetry directly after the
     * first success.
     */
    private suspend inline fun withRetry(block: suspend () -> Unit) {
        // retryCountOnError expresses retries, not total attempts, so one is added back.
        val totalAttempts = deliveryPolicy.retryCountOnError + 1
        var lastError: Throwable? = null
        repeat(totalAttempts) { attemptIndex ->
            try {
                block()
                return
            } catch (throwable: Throwable) {
                lastError = throwable
                val hasMoreAttempts = attemptIndex < totalAttempts - 1
                if (hasMoreAttempts && deliveryPolicy.retryDelayMillis > 0L) {
                    delay(deliveryPolicy.retryDelayMillis)
                }
            }
        }
        // Only the last attempt's error is rethrown; earlier ones are discarded.
        throw requireNotNull(lastError)
    }

    private fun resolveRemoteSyncPrerequisites(): RemoteSyncPrerequisites? {
        // The checks run in order, and the first blank or empty value makes the whole result null.
        val appId = config.clientIdentityProvider.appId.takeIf(String::isNotBlank) ?: return null
        val secretKey = config.clientIdentityProvider.secretKey.takeIf(String::isNotBlank) ?: return null
        val deviceName = config.clientIdentityProvider.deviceName.takeIf(String::isNotBlank) ?: return null
        return RemoteSyncPrerequisites(
            appId = appId,
            secretKey = secretKey,
            deviceName = deviceName,
        )
    }

    private fun logDeferredSyncReasonIfNeeded() {
        if (hasLoggedDeferredSyncReason) {
            return
        }
        logger.log(
            AlmeTroLogLevel.DEBUG,
            "Log sending deferred because required remote sync data is not available",
        )
        hasLoggedDeferredSyncReason = true
    }

    private companion object {
        /**
         * Caps how many records one loop iteration loads and marks in-flight.
         */
        const val FLUSH_BATCH_SIZE: Int = 50
    }
}
