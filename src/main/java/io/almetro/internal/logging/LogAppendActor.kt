/*
 * Buffers log records in a bounded channel and writes them to the repository in batches from one
 * consumer coroutine, which starts at construction. append enqueues without waiting. If the
 * channel is full, it launches a suspending send instead. appendAndAwait suspends while enqueuing
 * and then waits until its records are handled. The consumer gathers up to 100 entries or waits 25
 * ms, writes them in one repository call, then logs each debug message and notifies hooks.
 * shutdown closes the channel and waits for the consumer to drain what remains.
 */
package io.almetro.internal.logging

import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.LogRepository
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.AlmeTroHooks
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.withTimeoutOrNull

internal class LogAppendActor(
    maxQueueSize: Int,
    private val logRepository: LogRepository,
    private val logger: InternalSdkLogger,
    private val hooks: AlmeTroHooks?,
    private val coroutineScope: CoroutineScope
) {
    private val errorHandler = ErrorHandler(logger = logger, hooks = hooks)
    /**
     * Capacity is twice maxQueueSize, so 50 gives 100 slots; once they are full, trySend fails
     * instead of suspending.
     */
    private val channel = Channel<AppendEntry>(maxQueueSize * CHANNEL_CAPACITY_MULTIPLIER)
    /**
     * Launched in the constructor, so consumption runs in the caller's scope as soon as the
     * instance exists.
     */
    private val consumerJob = coroutineScope.launch {
        consumeLoop()
    }

    fun append(record: AlmeTroLogRecord, debugMessage: String) {
        val entry = AppendEntry(record = record, debugMessage = debugMessage)
        val sendResult = channel.trySend(entry)
        if (sendResult.isSuccess) {
            return
        }

        // The launched send suspends until space frees up, and a closed-channel failure goes to
        // errorHandler rather than the caller.
        coroutineScope.launch {
            runCatching {
                channel.send(entry)
            }.onFailure { throwable ->
                errorHandler.handle(
                    operation = "enqueueLogRecord",
                    throwable = IllegalStateException("Log append queue is full or closed", throwable)
                )
            }
        }
    }

    private suspend fun enqueue(entry: AppendEntry) {
        try {
            channel.send(entry)
        } catch (throwable: ClosedSendChannelException) {
            throw IllegalStateException("Log append queue is closed")
        }
    }

    suspend fun appendAndAwait(records: List<Pair<AlmeTroLogRecord, String>>) {
        if (records.isEmpty()) return
        // One counter is shared by every entry of this call, starting at records.size, so await
        // returns once each entry is processed or any batch holding one fails.
        val completion = BatchCompletion(records.size)
        records.forEach { (record, debugMessage) ->
            enqueue(AppendEntry(record = record, debugMessage = debugMessage, completion = completion))
        }
        completion.await()
    }

    suspend fun shutdown() {
        // Closing rejects new sends but still lets the consumer receive queued entries; join
        // returns after the loop sees the channel closed and empty.
        channel.close()
        consumerJob.join()
    }

    private suspend fun consumeLoop() {
        while (true) {
            // This yields null only when the channel is closed and empty, which ends the loop.
            val firstEntry = channel.receiveCatching().getOrNull() ?: break
            val batch = mutableListOf(firstEntry)
            val batchStartedAt = TimeSource.Monotonic.markNow()
            // Collect entries until the batch is full or the wait window has elapsed.
            while (batch.size < LOCAL_APPEND_BATCH_SIZE) {
                val nextEntry = channel.tryReceive().getOrNull()
                if (nextEntry != null) {
                    batch += nextEntry
                    continue
                }

                // The window is measured from the first entry, so 10 ms elapsed leaves 15 ms to
                // wait.
                val remainingWindow = MAX_BATCH_WAIT_MILLIS.toDuration(DurationUnit.MILLISECONDS) - batchStartedAt.elapsedNow()
                if (!remainingWindow.isPositive()) {
                    break
                }

                // Null means the window expired or the channel closed; either way the batch
                // collected so far is still written.
                val awaitedEntry = withTimeoutOrNull(remainingWindow) {
                    channel.receiveCatching().getOrNull()
                } ?: break
                batch += awaitedEntry
            }
            appendBatch(batch)
        }
    }

    private suspend fun appendBatch(batch: List<AppendEntry>) {
        runCatching {
            logRepository.appendAll(batch.map(AppendEntry::record))
            batch.forEach { entry ->
                logger.log(AlmeTroLogLevel.DEBUG, entry.debugMessage)
                when (val record = entry.record) {
                    is TechnicalLogRecord -> hooks?.onTechnicalLogRecorded(record)
                    is BusinessLogRecord -> hooks?.onBusinessLogRecorded(record)
                }
                // The count drops only after the write succeeded and hooks ran for this entry.
                entry.completion?.markProcessed()
            }
        }.onFailure { throwable ->
            errorHandler.handle(operation = "appendLogBatch", throwable = throwable)
            // Every waiter in a failed batch is released without an error, so appendAndAwait
            // returns even though these records may not be stored.
            batch.forEach { entry -> entry.completion?.complete() }
        }
    }

    private data class AppendEntry(
        val record: AlmeTroLogRecord,
        val debugMessage: String,
        val completion: BatchCompletion? = null
    )

    /**
     * markProcessed and complete are called only from appendBatch, which runs in the single
     * consumer coroutine.
     */
    private class BatchCompletion(
        private var remainingEntries: Int
    ) {
        private val deferred = CompletableDeferred<Unit>()

        fun markProcessed() {
            remainingEntries -= 1
            // The completed check matters because an earlier failed batch may already have
            // released the waiter while later entries of the same call still count down.
            if (remainingEntries == 0 && !deferred.isCompleted) {
                deferred.complete(Unit)
            }
        }

        fun complete() {
            if (!deferred.isCompleted) {
                deferred.complete(Unit)
            }
        }

        suspend fun await() {
            deferred.await()
        }
    }

    private companion object {
        const val LOCAL_APPEND_BATCH_SIZE = 100
        const val MAX_BATCH_WAIT_MILLIS = 25L
        const val CHANNEL_CAPACITY_MULTIPLIER = 2
    }
}
