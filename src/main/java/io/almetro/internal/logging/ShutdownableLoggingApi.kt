/*
 * Adds a suspending shutdown, which AlmeTroLoggingApiImpl implements alongside AlmeTroLoggingApi.
 */
package io.almetro.internal.logging

internal interface ShutdownableLoggingApi {
    suspend fun shutdown()
}
