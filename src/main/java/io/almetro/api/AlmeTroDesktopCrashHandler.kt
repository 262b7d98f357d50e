/*
 * Records an uncaught JVM exception through AlmeTro before normal crash reporting goes on.
 * installCrashHandler makes a handler that keeps the earlier default handler. On a crash, the
 * handler blocks the dying thread while it logs a crash record and, if the config asks for it,
 * flushes. Each of these steps has its own optional timeout. Whatever happens while recording, the
 * crash then goes to the earlier handler or is printed as a stack trace.
 */
package io.almetro.api

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

private class AlmeTroDesktopCrashHandler(
    private val almeTro: AlmeTro,
    private val config: AlmeTroCrashHandlerConfig,
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Errors thrown while recording go to stderr, and the finally block still passes the
        // original throwable on, so a failed recording never hides the crash.
        try {
            recordCrash(throwable)
        } catch (error: Throwable) {
            System.err.println("Failed to record crash with AlmeTro")
            error.printStackTrace()
        } finally {
            delegateOrPrint(thread, throwable)
        }
    }

    private fun recordCrash(throwable: Throwable) {
        runBlocking {
            runWithOptionalTimeout(config.timeoutMillis) {
                almeTro.logCrashRecord(
                    throwable = throwable,
                    eventLogTypeName = config.eventLogTypeName,
                    message = config.message,
                )
            }

            // The upload starts only after the log call has returned or timed out.
            if (config.attemptImmediateUpload) {
                runWithOptionalTimeout(config.immediateUploadTimeoutMillis) {
                    almeTro.flushBlocking()
                }
            }
        }
    }

    private suspend fun runWithOptionalTimeout(timeoutMillis: Long, block: suspend () -> Unit) {
        // A value of zero or less means no limit. With a limit, withTimeoutOrNull cancels the
        // block and returns null, so a timeout ends without an error; for example, 2000 waits at
        // most two seconds.
        if (timeoutMillis > 0) {
            withTimeoutOrNull(timeoutMillis) {
                block()
            }
        } else {
            block()
        }
    }

    private fun delegateOrPrint(thread: Thread, throwable: Throwable) {
        // The identity check stops the handler from passing the crash to itself.
        if (previousHandler != null && previousHandler !== this) {
            previousHandler.uncaughtException(thread, throwable)
        } else {
            throwable.printStackTrace()
        }
    }
}

/**
 * Installs a best-effort JVM crash handler that records one crash snapshot and optionally
 * attempts an immediate upload before chaining to the previous default handler.
 */
fun AlmeTro.installCrashHandler(
    config: AlmeTroCrashHandlerConfig = AlmeTroCrashHandlerConfig(),
): AlmeTroCrashHandlerRegistration {
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    val handler = AlmeTroDesktopCrashHandler(this, config, previousHandler)
    Thread.setDefaultUncaughtExceptionHandler(handler)
    return DesktopCrashHandlerRegistration(handler, previousHandler)
}
