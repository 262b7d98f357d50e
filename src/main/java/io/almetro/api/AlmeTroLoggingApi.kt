/*
 * Declares the logging entry points: technical logs by severity, business logs by event type name,
 * and crash records.
 */
package io.almetro.api

import io.almetro.domain.LogSeverity

interface AlmeTroLoggingApi {
    fun logTechnical(
        severity: LogSeverity,
        message: String,
        throwable: Throwable? = null,
        tag: String? = null,
        processId: String? = null,
    )

    fun logBusiness(
        eventLogTypeName: String,
        message: String,
        throwable: Throwable? = null,
        tag: String? = null,
        processId: String? = null,
    )

    /**
     * This is the only suspending call here. Its throwable and eventLogTypeName may both be null,
     * unlike logBusiness, which needs an event type name.
     */
    suspend fun logCrashRecord(
        throwable: Throwable? = null,
        eventLogTypeName: String? = null,
        message: String,
        tag: String? = null,
        processId: String? = null,
    )
}
