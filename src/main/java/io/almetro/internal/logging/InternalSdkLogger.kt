/*
 * Filters the SDK's own diagnostic messages against a configured level before forwarding them to
 * an optional AlmeTroLogger delegate; the class and log are open so subclasses can override
 * logging.
 */
package io.almetro.internal.logging

import io.almetro.config.AlmeTroLogLevel
import io.almetro.runtime.AlmeTroLogger

internal open class InternalSdkLogger(
    private val configuredLevel: AlmeTroLogLevel,
    private val delegate: AlmeTroLogger?,
) {
    open fun log(level: AlmeTroLogLevel, message: String, throwable: Throwable? = null) {
        // Disabled levels return here, and a null delegate turns enabled messages into no-ops.
        if (!isEnabled(level)) return
        delegate?.log(level, message, throwable)
    }

    /**
     * Levels rank ERROR, WARN, INFO, DEBUG; a level passes when it is at or above the configured
     * one, so INFO passes WARN and rejects DEBUG, and NONE passes nothing.
     */
    private fun isEnabled(level: AlmeTroLogLevel): Boolean {
        return when (configuredLevel) {
            AlmeTroLogLevel.NONE -> false
            AlmeTroLogLevel.ERROR -> level == AlmeTroLogLevel.ERROR
            AlmeTroLogLevel.WARN -> level == AlmeTroLogLevel.ERROR || level == AlmeTroLogLevel.WARN
            AlmeTroLogLevel.INFO ->
                level == AlmeTroLogLevel.ERROR ||
                    level == AlmeTroLogLevel.WARN ||
                    level == AlmeTroLogLevel.INFO
            AlmeTroLogLevel.DEBUG -> true
        }
    }
}
