/*
 * Lets Ktor's Logging plugin write through the SDK's own logger.
 */
package io.almetro.internal.network

import io.ktor.client.plugins.logging.Logger
import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.logging.InternalSdkLogger

internal class KtorLoggerAdapter(
    private val logger: InternalSdkLogger,
) : Logger {
    override fun log(message: String) {
        // Every network log line is sent at DEBUG, whatever its content.
        logger.log(AlmeTroLogLevel.DEBUG, message)
    }
}
