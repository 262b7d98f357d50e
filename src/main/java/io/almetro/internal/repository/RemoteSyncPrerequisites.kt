/*
 * Bundles the app id, secret key and device name into one immutable value with value equality.
 */
package io.almetro.internal.repository

internal data class RemoteSyncPrerequisites(
    val appId: String,
    val secretKey: String,
    val deviceName: String,
)
