package io.almetro.domain

/**
 * Represents a domain-specific business log record.
 *
 * @property eventLogTypeName The name or category of the business log event.
 */
data class BusinessLogRecord(
    val eventLogTypeName: String,
    override val processId: String?,
    override val clientCreateDateTimeUtcMillis: Long,
    override val tag: String?,
    override val body: String,
    override val metadata: Map<String, String> = emptyMap()
) : AlmeTroLogRecord
