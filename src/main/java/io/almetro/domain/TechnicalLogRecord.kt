/*
 * Log record implementing AlmeTroLogRecord, adding a severity level.
 */
package io.almetro.domain

/**
 * Metadata defaults to an empty map when omitted.
 */
data class TechnicalLogRecord(
    override val processId: String?,
    override val clientCreateDateTimeUtcMillis: Long,
    override val tag: String?,
    override val body: String,
    val severity: LogSeverity,
    override val metadata: Map<String, String> = emptyMap(),
) : AlmeTroLogRecord
