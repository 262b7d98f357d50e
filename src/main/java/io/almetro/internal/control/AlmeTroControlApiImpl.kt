package io.almetro.internal.control

import io.almetro.api.AlmeTroControlApi
import io.almetro.config.FlushPolicy
import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.LogRepository
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.DeviceRenameRequestDto
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.state.ProcessState
import io.almetro.internal.sync.BatchedByTimeFlushScheduler
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.AlmeTroCoroutineScope
import io.almetro.runtime.AlmeTroHooks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default implementation of the SDK control API: flushing, stored data and device controls.
 *
 * Failures are reported through the error handler instead of being thrown to the caller.
 */
internal class AlmeTroControlApiImpl(
    private val logger: InternalSdkLogger,
    private val hooks: AlmeTroHooks?,
    private val processState: ProcessState,
    private val logRepository: LogRepository,
    private val deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    private val flushPolicy: FlushPolicy,
    private val batchedByTimeFlushScheduler: BatchedByTimeFlushScheduler?,
    private val coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
) : AlmeTroControlApi {
    private val errorHandler: ErrorHandler = ErrorHandler(logger, hooks)
    private val flushMutex: Mutex = Mutex()

    /**
     * Starts a flush in the SDK's internal coroutine scope and returns immediately.
     */
    override fun flush() {
        // The caller gets no signal of completion or failure; use flushBlocking to wait.
        coroutineScope.launch {
            flushInternal()
        }
    }

    /**
     * Suspends until the current flush invocation finishes.
     */
    override suspend fun flushBlocking() {
        flushInternal()
    }

    /**
     * Renames the registered device.
     */
    override suspend fun renameDevice(name: String) {
        // A blank name throws IllegalArgumentException to the caller. This is the one failure here
        // that is not routed to the error handler.
        require(name.isNotBlank()) { "name must not be blank" }

        runCatching {
            // The rename only runs inside a registered-device context, so the request always
            // carries the current clientId.
            deviceRegistrationCoordinator.withRegisteredDevice { appState ->
                remoteDeviceRegistrationDataSource.renameDevice(
                    DeviceRenameRequestDto(
                        deviceId = appState.clientId,
                        name = name,
                    ),
                )
            }
            // Logged only when the rename returns without throwing.
            logger.log(AlmeTroLogLevel.INFO, "Device name updated")
        }.onFailure { throwable ->
            errorHandler.handle("renameDevice", throwable)
        }
    }

    /**
     * Starts a fire-and-forget clear operation guarded by the flush mutex.
     */
    override fun clearAllData() {
        coroutineScope.launch {
            clearAllDataInternal()
        }
    }

    /**
     * Suspends until all locally stored data has been removed.
     */
    override suspend fun clearAllDataBlocking() {
        clearAllDataInternal()
    }

    /**
     * Returns the stored log records, up to [limit]; an empty list on failure.
     */
    override fun exportData(limit: Int?): List<AlmeTroLogRecord> {
        // runBlocking blocks the calling thread until the export finishes. Calling it from the
        // main thread stalls the UI for the whole query.
        return runBlocking {
            runCatching {
                logRepository.export(limit)
            }.getOrElse { throwable ->
                errorHandler.handle("exportData", throwable)
                // An empty list means either that no rows are stored or that the export failed.
                // Only the error handler tells them apart.
                emptyList()
            }
        }
    }

    /**
     * Returns the number of unsynced rows; 0 on failure.
     */
    override fun getQueueSize(): Int {
        return runBlocking {
            runCatching { logRepository.getUnsyncedCount() }
                .getOrElse { throwable ->
                    errorHandler.handle("getQueueSize", throwable)
                    // A zero is returned on failure as well, so zero alone does not prove the
                    // queue is empty.
                    0
                }
        }
    }

    /**
     * Returns the unsynced log count.
     */
    override fun getUnsyncedLogCount(): Int {
        // This reads the same repository count as getQueueSize; the two differ only in the name
        // reported on failure.
        return runBlocking {
            runCatching { logRepository.getUnsyncedCount() }
                .getOrElse { throwable ->
                    errorHandler.handle("getUnsyncedLogCount", throwable)
                    0
                }
        }
    }

    /**
     * Notifies the SDK that the host application moved to the background; flushes unless the
     * policy is on demand only.
     */
    override fun notifyAppBackgrounded() {
        // The when covers every FlushPolicy value, so adding a new policy fails to compile until
        // it is handled here.
        when (flushPolicy) {
            FlushPolicy.OnAppBackground,
            FlushPolicy.OnAppBackgroundAndOnDemand,
            -> {
                coroutineScope.launch {
                    flushInternal()
                }
            }
            // OnDemand flushes only through an explicit flush call; backgrounding does nothing.
            FlushPolicy.OnDemand -> Unit
        }
    }

    /**
     * Stops timed background flushing without deleting stored logs.
     */
    override fun shutdown() {
        coroutineScope.launch {
            // If no time-based scheduler was configured, shutdown does nothing. Stored logs stay
            // in place either way.
            batchedByTimeFlushScheduler?.stop()
        }
    }

    /**
     * Stores or replaces the global process identifier.
     */
    override fun setGlobalProcessId(processId: String?) {
        runCatching {
            processState.setGlobalProcessId(processId)
            logger.log(AlmeTroLogLevel.DEBUG, "Global processId updated")
        }.onFailure { throwable ->
            errorHandler.handle("setGlobalProcessId", throwable)
        }
    }

    /**
     * Removes the global process identifier.
     */
    override fun clearGlobalProcessId() {
        runCatching {
            processState.clearGlobalProcessId()
            logger.log(AlmeTroLogLevel.DEBUG, "Global processId cleared")
        }.onFailure { throwable ->
            errorHandler.handle("clearGlobalProcessId", throwable)
        }
    }

    /**
     * Deletes all locally stored rows while holding the flush mutex.
     */
    private suspend fun clearAllDataInternal() {
        // runCatching also catches CancellationException, so a cancelled clear goes to the error
        // handler instead of propagating.
        runCatching {
            // Holding the flush mutex makes clear wait for any running flush. onDataCleared fires
            // only after the rows are gone.
            flushMutex.withLock {
                logRepository.clear()
                logger.log(AlmeTroLogLevel.INFO, "All stored AlmeTro data cleared")
                hooks?.onDataCleared()
            }
        }.onFailure { throwable ->
            errorHandler.handle("clearAllData", throwable)
        }
    }

    /**
     * Runs the repository flush while serializing against clear.
     */
    private suspend fun flushInternal() {
        // A failure anywhere inside, including in a hook, skips onFlushCompleted and goes to the
        // error handler. The lock is still released by withLock.
        runCatching {
            // Flush and clear share this mutex, so a clear never deletes rows while a flush is
            // reading or sending them. Callers wait in turn; nothing is dropped.
            flushMutex.withLock {
                hooks?.onFlushStarted()
                // This count is read only for the debug line. The number flushed comes from the
                // flush result, which may differ.
                val queuedLogs = logRepository.getUnsyncedCount()
                logger.log(AlmeTroLogLevel.DEBUG, "Flush started with $queuedLogs queued logs")
                val result = logRepository.flush()
                hooks?.onFlushCompleted(flushedLogCount = result.flushedLogCount)
            }
        }.onFailure { throwable ->
            errorHandler.handle("flush", throwable)
        }
    }
}
