/*
 * Sends batches of technical and business log records to the server as signed HTTP PUT requests.
 * Each public method returns early on an empty list. Otherwise it has the batch payload factory
 * build a DTO from the records and the app state, then passes that DTO and its serializer to one
 * shared private helper. The helper serializes the DTO to JSON and gzips bodies of 512 bytes or
 * more. It signs the exact bytes that will be sent with an HMAC-SHA384 signer keyed from the
 * Base64-decoded client secret, then sets the identity, signature and time headers.
 */
package io.almetro.internal.datasource.remote

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.crypto.HmacSha384RequestSigner
import io.almetro.internal.network.BatchPayloadFactory
import io.almetro.internal.network.GzipCompressor
import io.almetro.internal.network.dto.BusinessLogBatchRequestDto
import io.almetro.internal.network.dto.TechnicalLogBatchRequestDto
import io.almetro.runtime.Clock
import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class KtorRemoteLogDataSource(
    private val config: AlmeTroConfig,
    private val httpClient: HttpClient,
    private val batchPayloadFactory: BatchPayloadFactory,
    private val json: Json,
    private val clock: Clock,
) : RemoteLogDataSource {
    override suspend fun sendTechnicalLogs(
        logs: List<TechnicalLogRecord>,
        appState: AppState,
    ) {
        // An empty batch makes no request at all, and no payload is built.
        if (logs.isEmpty()) {
            return
        }

        val payload = batchPayloadFactory.createTechnicalBatch(logs, appState)
        val serializer = TechnicalLogBatchRequestDto.serializer()
        sendSignedPut(
            path = "api/v1/client/event-logs/technical",
            payload = payload,
            serializer = serializer,
        )
    }

    override suspend fun sendBusinessLogs(
        logs: List<BusinessLogRecord>,
        appState: AppState,
    ) {
        if (logs.isEmpty()) {
            return
        }

        val payload = batchPayloadFactory.createBusinessBatch(logs, appState)
        val serializer = BusinessLogBatchRequestDto.serializer()
        sendSignedPut(
            path = "api/v1/client/event-logs/business",
            payload = payload,
            serializer = serializer,
        )
    }

    /**
     * Generic over the DTO type so that both log kinds share one path through serialize, compress,
     * sign and send; the serializer passed in must match the payload type.
     */
    private suspend fun <T : Any> sendSignedPut(
        path: String,
        payload: T,
        serializer: KSerializer<T>,
    ) {
        // The secret is read and decoded on every send, so a secret that is not valid Base64 makes
        // the decode throw before any request is made.
        val signer = HmacSha384RequestSigner(
            secretKey = Base64.decode(config.clientIdentityProvider.secretKey),
        )
        val body = json.encodeToString(serializer, payload)
        val rawBodyBytes = body.encodeToByteArray()
        // Large bodies are gzip-compressed; the signature covers the bytes actually sent.
        val shouldCompress = rawBodyBytes.size >= GZIP_MIN_BODY_BYTES
        val requestBodyBytes = if (shouldCompress) {
            GzipCompressor.compress(rawBodyBytes)
        } else {
            rawBodyBytes
        }
        val signature = signer.sign(requestBodyBytes)
        httpClient.preparePut {
            url(path)
            header("X-Public-Id", config.clientIdentityProvider.appId)
            header("X-Signature", signature)
            // The request time is not part of the signed bytes, because the signature covers only
            // the body.
            header("X-Request-Time", clock.now().toString())
            if (shouldCompress) {
                header(HttpHeaders.ContentEncoding, GZIP_ENCODING)
            }
            // The content type stays JSON even for gzipped bodies; only the Content-Encoding
            // header marks them as compressed.
            setBody(ByteArrayContent(bytes = requestBodyBytes, contentType = ContentType.Application.Json))
        }.execute()
    }

    private companion object {
        const val GZIP_ENCODING = "gzip"
        const val GZIP_MIN_BODY_BYTES = 512
    }
}
