/*
 * Converts the SDK's network log setting into Ktor's LogLevel.
 */
package io.almetro.internal.network

import io.ktor.client.plugins.logging.LogLevel
import io.almetro.config.NetworkLogLevel

internal object NetworkLogLevelMapper {
    /**
     * The when has no else, so adding a NetworkLogLevel constant fails compilation until it is
     * mapped here.
     */
    fun map(level: NetworkLogLevel): LogLevel = when (level) {
        NetworkLogLevel.NONE -> LogLevel.NONE
        // BASIC maps to INFO.
        NetworkLogLevel.BASIC -> LogLevel.INFO
        NetworkLogLevel.HEADERS -> LogLevel.HEADERS
        NetworkLogLevel.BODY -> LogLevel.BODY
        NetworkLogLevel.ALL -> LogLevel.ALL
    }
}
