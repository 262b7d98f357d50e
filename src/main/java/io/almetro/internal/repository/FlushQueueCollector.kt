package io.almetro.internal.repository

import io.almetro.config.AlmeTroLogLevel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Processes the flush queue on each emission and logs unexpected failures instead of propagating them.
 */
internal class FlushQueueCollector(
    private val repository: DefaultLogRepository,
) : FlowCollector<Unit> {
    /**
     * Swallows every failure so one bad pass cannot end collection of the upstream flow; the next
     * emission retries the queue.
     */
    override suspend fun emit(value: Unit) {
        try {
            repository.processQueue()
        } catch (t: Throwable) {
            repository.logger.log(
                AlmeTroLogLevel.WARN,
                "Unexpected error while processing flush queue",
                t,
            )
        }
    }
}
