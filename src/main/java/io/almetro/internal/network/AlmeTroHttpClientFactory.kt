/*
 * Builds the SDK's single configured Ktor HttpClient: JSON bodies go through the given Json
 * instance, every request defaults to the configured base URL with a JSON content type, and Ktor
 * log lines are passed to the SDK logger. Since expectSuccess is on, non-2xx responses throw
 * ResponseException, which RemoteErrors.isDeviceNotFound then checks.
 */
package io.almetro.internal.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.almetro.config.AlmeTroConfig
import io.almetro.internal.logging.InternalSdkLogger
import kotlinx.serialization.json.Json

internal object AlmeTroHttpClientFactory {
    fun create(
        config: AlmeTroConfig,
        logger: InternalSdkLogger,
        json: Json,
    ): HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
        install(DefaultRequest) {
            url(config.baseUrl)
            contentType(ContentType.Application.Json)
        }
        install(Logging) {
            this.logger = KtorLoggerAdapter(logger)
            this.level = NetworkLogLevelMapper.map(config.networkLogLevel)
        }
        // Without this, error responses would come back as ordinary responses, and 404 checks
        // based on the exception type would never match.
        expectSuccess = true
    }
}
