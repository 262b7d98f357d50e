/*
 * Reports failures by logging them at error level and passing them to the optional hooks. The
 * runSafely wrappers run a block, report any throwable and swallow it. The suspend variants
 * rethrow cancellation first, and the typed one returns a fallback value instead.
 */
package io.almetro.internal.util

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.runtime.AlmeTroHooks
import kotlin.coroutines.cancellation.CancellationException

internal class ErrorHandler(
    private val logger: InternalSdkLogger,
    private val hooks: AlmeTroHooks?
) {
    fun handle(operation: String, throwable: Throwable) {
        logger.log(AlmeTroLogLevel.ERROR, "AlmeTro operation failed: $operation", throwable)
        // Because hooks is nullable, a handler built without hooks only logs the failure.
        hooks?.onError(throwable)
    }

    inline fun runSafely(operation: String, block: () -> Unit) {
        runCatching(block).onFailure { throwable ->
            handle(operation, throwable)
        }
    }

    suspend inline fun runSafelySuspend(operation: String, block: suspend () -> Unit) {
        runCatching { block() }.onFailure { throwable ->
            // A cancelled caller must stop, so cancellation propagates instead of being reported.
            if (throwable is CancellationException) throw throwable
            handle(operation, throwable)
        }
    }

    suspend inline fun <T> runSafelySuspend(operation: String, fallback: () -> T, block: suspend () -> T): T {
        return runCatching { block() }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            handle(operation, throwable)
            // The fallback runs only after the failure has been logged and sent to hooks, so its
            // value never hides a reported error.
            fallback()
        }
    }
}
