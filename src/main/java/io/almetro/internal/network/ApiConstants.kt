/*
 * Names the relative paths and custom header keys that requests to the relay join onto the
 * client's base URL.
 */
package io.almetro.internal.network

/**
 * Endpoint paths and header names of the AlmeTro relay API.
 */
internal object ApiConstants {
    /**
     * There is no leading slash, so the path is resolved against the base URL's path instead of
     * replacing it.
     */
    const val DEVICE_REGISTRATION_PATH = "api/v1/client/devices/registration"
    const val DEVICE_RENAME_PATH = "api/v1/client/devices/rename"
    const val DEVICE_CONTEXT_PATH = "api/v1/client/devices/context"
    const val TECHNICAL_LOGS_PATH = "api/v1/client/event-logs/technical"
    const val BUSINESS_LOGS_PATH = "api/v1/client/event-logs/business"
    const val HEARTBEAT_PATH = "api/v1/client/systems/heartbeat"

    const val PUBLIC_ID_HEADER = "X-Public-Id"
    const val SIGNATURE_HEADER = "X-Signature"
    const val REQUEST_TIME = "X-Request-Time"
}
