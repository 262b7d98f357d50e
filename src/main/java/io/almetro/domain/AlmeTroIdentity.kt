/*
 * Immutable value holding a client's ids, application version and device name.
 */
package io.almetro.domain

data class AlmeTroIdentity(
    val clientId: String,
    val publicId: String,
    val applicationVersion: String,
    val deviceName: String,
)
