package io.almetro.config

/**
 * Defines the identity and metadata required to register with the AlmeTro platform.
 *
 * This interface is used by the SDK to identify the running application to the AlmeTro Relay
 * and to scope all telemetry under a unique namespace.
 *
 * Implementations must provide a valid access key and secure secret.
 */
interface AlmeTroClientIdentityProvider {

    /**
     * The unique identifier assigned to the application by the AlmeTro Relay.
     */
    val appId: String

    /**
     * The human-readable display name for the device in client reports.
     */
    val deviceName: String

    /**
     * The client access key provided by AlmeTro for SDK configuration.
     */
    val secretKey: String
}
