package io.almetro.internal.network

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

internal object RemoteErrors {
    /**
     * Only an HTTP 404 response counts. I/O failures and other statuses return false.
     */
    fun isDeviceNotFound(throwable: Throwable): Boolean = throwable is ResponseException &&
        throwable.response.status == HttpStatusCode.NotFound
}
