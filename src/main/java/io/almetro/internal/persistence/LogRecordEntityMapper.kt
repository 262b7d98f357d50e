package io.almetro.internal.persistence

import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.LogSeverity
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.TechnicalLogRecord
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object LogRecordEntityMapper {
    /**
     * Used for both writing and reading, so stored metadata is a flat JSON object of string
     * values.
     */
    private val metadataSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * The row id and storage time come from the caller, not from the record. Business rows get an
     * empty severity, and technical rows a null event log type.
     */
    fun toEntity(
        id: String,
        logRecord: AlmeTroLogRecord,
        createdAtUtcMillis: Long,
    ): LogRecordEntity = when (logRecord) {
        is TechnicalLogRecord -> LogRecordEntity(
            id = id,
            kind = "TECHNICAL",
            processId = logRecord.processId,
            clientCreateDateTimeUtcMillis = logRecord.clientCreateDateTimeUtcMillis,
            tag = logRecord.tag,
            body = logRecord.body,
            metadataJson = encodeMetadata(logRecord.metadata),
            severity = logRecord.severity.name,
            eventLogTypeName = null,
            createdAtUtcMillis = createdAtUtcMillis,
        )
        is BusinessLogRecord -> LogRecordEntity(
            id = id,
            kind = "BUSINESS",
            processId = logRecord.processId,
            clientCreateDateTimeUtcMillis = logRecord.clientCreateDateTimeUtcMillis,
            tag = logRecord.tag,
            body = logRecord.body,
            metadataJson = encodeMetadata(logRecord.metadata),
            severity = "",
            eventLogTypeName = logRecord.eventLogTypeName,
            createdAtUtcMillis = createdAtUtcMillis,
        )
    }

    /**
     * Throws on an unknown kind, on a severity name with no matching LogSeverity constant, or on a
     * business row without an event log type. The id and createdAtUtcMillis are not carried over.
     */
    fun toDomain(entity: LogRecordEntity): AlmeTroLogRecord = when (entity.kind) {
        "TECHNICAL" -> TechnicalLogRecord(
            processId = entity.processId,
            clientCreateDateTimeUtcMillis = entity.clientCreateDateTimeUtcMillis,
            tag = entity.tag,
            body = entity.body,
            severity = LogSeverity.valueOf(entity.severity),
            metadata = decodeMetadata(entity.metadataJson),
        )
        "BUSINESS" -> BusinessLogRecord(
            eventLogTypeName = requireNotNull(entity.eventLogTypeName),
            processId = entity.processId,
            clientCreateDateTimeUtcMillis = entity.clientCreateDateTimeUtcMillis,
            tag = entity.tag,
            body = entity.body,
            metadata = decodeMetadata(entity.metadataJson),
        )
        else -> error("Unknown log record kind: ${entity.kind}")
    }

    /**
     * Uses the default Json setup, so mapOf("a" to "b") is stored as {"a":"b"}.
     */
    private fun encodeMetadata(metadata: Map<String, String>): String =
        Json.encodeToString(metadataSerializer, metadata)

    // Unparseable stored metadata falls back to an empty map.
    private fun decodeMetadata(metadataJson: String): Map<String, String> =
        runCatching {
            Json.decodeFromString(metadataSerializer, metadataJson)
        }.getOrDefault(emptyMap())
}
