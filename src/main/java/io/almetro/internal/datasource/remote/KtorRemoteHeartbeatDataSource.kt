/*
 * Posts a signed heartbeat and returns the Instant the server sends back. The DTO is serialized
 * once, and the UTF-8 bytes of that string are signed with an HMAC-SHA384 signer keyed by the
 * Base64-decoded client secret. The same string then goes out as the JSON body; unlike the device
 * requests, no request-time header is added.
 */
package io.almetro.internal.datasource.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.almetro.config.AlmeTroConfig
import io.almetro.internal.crypto.HmacSha384RequestSigner
import io.almetro.internal.network.dto.HeartbeatRequestDto
import kotlin.io.encoding.Base64
import kotlin.time.Instant
import kotlinx.serialization.json.Json

internal class KtorRemoteHeartbeatDataSource(
    private val config: AlmeTroConfig,
    private val httpClient: HttpClient,
    private val json: Json
) : RemoteHeartbeatDataSource {

    override suspend fun heartbeat(heartbeatRequestDto: HeartbeatRequestDto): Instant {
        val requestBody = json.encodeToString(heartbeatRequestDto)
        // A malformed Base64 secret throws here, before any request is made.
        val requestSigner = HmacSha384RequestSigner(Base64.decode(config.clientIdentityProvider.secretKey))
        val signature = requestSigner.sign(requestBody.encodeToByteArray())

        val statement = httpClient.preparePost(HEARTBEAT_ENDPOINT) {
            header(PUBLIC_ID_HEADER, config.clientIdentityProvider.appId)
            header(SIGNATURE_HEADER, signature)
            setBody(TextContent(requestBody, ContentType.Application.Json))
        }
        val response: HttpResponse = statement.execute()
        // body() takes its target type from the return type, so the response is converted to an
        // Instant; if it cannot be converted, the call throws instead of returning.
        return response.body()
    }

    companion object {
        private const val HEARTBEAT_ENDPOINT = "api/v1/client/systems/heartbeat"
        private const val PUBLIC_ID_HEADER = "X-Public-Id"
        private const val SIGNATURE_HEADER = "X-Signature"
    }
}
