/*
 * Sends registration, rename and context updates for a device as signed JSON PUT requests. Each
 * method serializes its DTO once and signs the UTF-8 bytes of that string with an HMAC-SHA384
 * signer keyed by the Base64-decoded client secret. It then sends the same string as the body,
 * with headers for the app id, the signature and the current clock time. No state is kept between
 * calls, a new signer is built on each call, and the response is never read.
 */
package io.almetro.internal.datasource.remote

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.almetro.config.AlmeTroConfig
import io.almetro.internal.crypto.HmacSha384RequestSigner
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.DeviceRenameRequestDto
import io.almetro.runtime.Clock
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

/**
 * All four constructor values are read on each call; config supplies both the app id header and
 * the signing secret.
 */
internal class KtorRemoteDeviceRegistrationDataSource(
    private val config: AlmeTroConfig,
    private val httpClient: HttpClient,
    private val json: Json,
    private val clock: Clock
) : RemoteDeviceRegistrationDataSource {

    override suspend fun deviceRegistration(deviceRegistrationRequestDto: DeviceRegistrationRequestDto) {
        val requestBody = json.encodeToString(deviceRegistrationRequestDto)
        // Base64.decode throws IllegalArgumentException on a malformed secret, so no request is
        // sent in that case.
        val requestSigner = HmacSha384RequestSigner(Base64.decode(config.clientIdentityProvider.secretKey))
        val requestBodyBytes = requestBody.encodeToByteArray()
        // The signature covers exactly these bytes, and the body below reuses the same requestBody
        // string, so the signed bytes and the sent text come from one serialization.
        val signature = requestSigner.sign(requestBodyBytes)

        val statement = httpClient.preparePut(DEVICE_REGISTRATION_ENDPOINT) {
            header(PUBLIC_ID_HEADER, config.clientIdentityProvider.appId)
            header(SIGNATURE_HEADER, signature)
            // The time is read from the injected Clock while the request is built, after signing.
            header(REQUEST_TIME_HEADER, clock.now().toString())
            setBody(TextContent(requestBody, ContentType.Application.Json))
        }
        // The returned response is discarded, so neither its status nor its body is examined here.
        statement.execute()
    }

    /**
     * Same steps as deviceRegistration, with the rename DTO and endpoint.
     */
    override suspend fun renameDevice(deviceRenameRequestDto: DeviceRenameRequestDto) {
        val requestBody = json.encodeToString(deviceRenameRequestDto)
        val requestSigner = HmacSha384RequestSigner(Base64.decode(config.clientIdentityProvider.secretKey))
        val requestBodyBytes = requestBody.encodeToByteArray()
        val signature = requestSigner.sign(requestBodyBytes)

        val statement = httpClient.preparePut(DEVICE_RENAME_ENDPOINT) {
            header(PUBLIC_ID_HEADER, config.clientIdentityProvider.appId)
            header(SIGNATURE_HEADER, signature)
            header(REQUEST_TIME_HEADER, clock.now().toString())
            setBody(TextContent(requestBody, ContentType.Application.Json))
        }
        statement.execute()
    }

    /**
     * Same steps again, for the context endpoint.
     */
    override suspend fun updateDeviceContext(deviceContextUpdateRequestDto: DeviceContextUpdateRequestDto) {
        val requestBody = json.encodeToString(deviceContextUpdateRequestDto)
        val requestSigner = HmacSha384RequestSigner(Base64.decode(config.clientIdentityProvider.secretKey))
        val requestBodyBytes = requestBody.encodeToByteArray()
        val signature = requestSigner.sign(requestBodyBytes)

        val statement = httpClient.preparePut(DEVICE_CONTEXT_UPDATE_ENDPOINT) {
            header(PUBLIC_ID_HEADER, config.clientIdentityProvider.appId)
            header(SIGNATURE_HEADER, signature)
            header(REQUEST_TIME_HEADER, clock.now().toString())
            setBody(TextContent(requestBody, ContentType.Application.Json))
        }
        statement.execute()
    }

    companion object {
        private const val PUBLIC_ID_HEADER = "X-Public-Id"
        private const val SIGNATURE_HEADER = "X-Signature"
        private const val REQUEST_TIME_HEADER = "X-Request-Time"
        private const val DEVICE_REGISTRATION_ENDPOINT = "api/v1/client/devices/registration"
        private const val DEVICE_RENAME_ENDPOINT = "api/v1/client/devices/rename"
        /**
         * Endpoint paths are relative, with no leading slash.
         */
        private const val DEVICE_CONTEXT_UPDATE_ENDPOINT = "api/v1/client/devices/context"
    }
}
