package io.almetro.runtime

import io.almetro.config.AlmeTroLogLevel

/**
 * The host's sink for the SDK's own diagnostics; it receives only what passes
 * AlmeTroConfig.sdkLogLevel.
 */
fun interface AlmeTroLogger {
    fun log(level: AlmeTroLogLevel, message: String, throwable: Throwable?)
}
