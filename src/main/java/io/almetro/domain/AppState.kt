package io.almetro.domain

/**
 * Represents the stored application state flags.
 */
data class AppState(
    /**
     * Indicates whether this client device has been registered.
     */
    val isAlreadyRegistered: Boolean,
    /**
     * The SDK client identifier.
     */
    val clientId: String
)
