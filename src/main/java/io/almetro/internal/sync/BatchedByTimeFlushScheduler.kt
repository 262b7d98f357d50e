package io.almetro.internal.sync

import io.almetro.runtime.AlmeTroCoroutineScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Schedules periodic batch flush requests at a fixed time interval.
 *
 * Each tick invokes [onFlushRequested]. No work is done until [start] is called.
 *
 * @param syncIntervalMillis Delay between flush ticks in milliseconds.
 * @param onFlushRequested Invoked on each tick to request a flush/send cycle.
 * @param coroutineScope Scope used to launch the background scheduling coroutine.
 */
open class BatchedByTimeFlushScheduler(
    private val syncIntervalMillis: Long,
    private val onFlushRequested: () -> Unit,
    private val coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
) {
    private var job: Job? = null

    /**
     * Starts scheduling periodic flush ticks.
     *
     * Calling this method while already running is a no-op.
     */
    open fun start() {
        // Guards against launching a second loop; the old job reference stays set until stop().
        if (job != null) return
        job =
            coroutineScope.launch {
                // The delay comes before the callback, so the first flush fires one full interval
                // after start, e.g. 30000 ms later.
                while (isActive) {
                    delay(syncIntervalMillis)
                    // An exception thrown here ends the loop and leaves job non-null, so start()
                    // will not relaunch until stop() runs.
                    onFlushRequested()
                }
            }
    }

    /**
     * Stops scheduling flush ticks and releases the background coroutine.
     */
    open fun stop() {
        job?.cancel()
        // Clearing the reference lets a later start() launch a fresh loop.
        job = null
    }
}
