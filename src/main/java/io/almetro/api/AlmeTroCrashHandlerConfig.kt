package io.almetro.api

/**
 * Settings of the crash handler that [installCrashHandler] installs. A timeout of zero or less
 * means no limit.
 *
 * @property timeoutMillis How long recording the crash may take.
 * @property eventLogTypeName When not blank, the crash is also recorded as a business log of this
 * type.
 * @property message The message recorded with the crash.
 * @property attemptImmediateUpload Whether the handler flushes before the crash goes on.
 * @property immediateUploadTimeoutMillis How long that flush may take.
 */
data class AlmeTroCrashHandlerConfig(
    val timeoutMillis: Long = 5_000L,
    val eventLogTypeName: String? = null,
    val message: String = "Uncaught exception",
    val attemptImmediateUpload: Boolean = true,
    val immediateUploadTimeoutMillis: Long = 5_000L,
)

/**
 * What [installCrashHandler] returns, to take the handler out again.
 */
interface AlmeTroCrashHandlerRegistration {
    /**
     * Puts the handler that was the default before installation back, unless another handler has
     * replaced this one since.
     */
    fun unregister()
}

/**
 * Keeps the installed handler, to see whether it is still the default, and the handler it
 * replaced, to put that one back.
 */
internal class DesktopCrashHandlerRegistration(
    private val handler: Thread.UncaughtExceptionHandler,
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : AlmeTroCrashHandlerRegistration {
    override fun unregister() {
        // A handler installed after this one stays in place, so its owner keeps control of it.
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
            // A null previous handler leaves the JVM with no default handler, as it was before
            // installation.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }
}
