/*
 * Turns stored log records into request bodies for the network layer, one kind for technical logs
 * and one for business logs. Callers split a mixed list with the two filters. They then pass each
 * part, with the identity and a clock, to the matching batch mapper. Both batch mappers build the
 * auth block through AuthLogRequestDtoMapper and map records one to one, keeping input order.
 */
package io.almetro.internal.network.mapper

import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.AlmeTroIdentity
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.network.dto.BusinessLogBatchRequestDto
import io.almetro.internal.network.dto.BusinessLogRequestDto
import io.almetro.internal.network.dto.TechnicalLogBatchRequestDto
import io.almetro.internal.network.dto.TechnicalLogRequestDto
import io.almetro.runtime.Clock
import kotlin.time.Instant

internal object LogBatchRequestDtoMapper {
    /**
     * Keeps only technical records, in their original order; business records and any other type
     * are skipped here.
     */
    fun filterTechnical(logs: List<AlmeTroLogRecord>): List<TechnicalLogRecord> {
        return logs.filterIsInstance<TechnicalLogRecord>()
    }

    fun filterBusiness(logs: List<AlmeTroLogRecord>): List<BusinessLogRecord> {
        return logs.filterIsInstance<BusinessLogRecord>()
    }

    /**
     * Creation millis become ISO-8601 UTC text, so 0 is sent as 1970-01-01T00:00:00Z. An empty
     * metadata map becomes null rather than an empty map.
     */
    fun mapTechnicalBatch(
        logs: List<TechnicalLogRecord>,
        identity: AlmeTroIdentity,
        clock: Clock
    ): TechnicalLogBatchRequestDto {
        // The request time is read once per batch, so every record in it shares one
        // requestTime, while each record keeps its own creation time.
        return TechnicalLogBatchRequestDto(
            requestTime = clock.now(),
            auth = AuthLogRequestDtoMapper.map(identity),
            logs = logs.map { log ->
                TechnicalLogRequestDto(
                    processId = log.processId,
                    clientCreateDateTime = Instant.fromEpochMilliseconds(log.clientCreateDateTimeUtcMillis).toString(),
                    tag = log.tag,
                    body = log.body,
                    metadata = log.metadata.ifEmpty { null },
                    severity = SeverityDtoMapper.map(log.severity)
                )
            }
        )
    }

    /**
     * Same shape as the technical batch, but each record carries its eventLogTypeName in place of
     * a mapped severity.
     */
    fun mapBusinessBatch(
        logs: List<BusinessLogRecord>,
        identity: AlmeTroIdentity,
        clock: Clock
    ): BusinessLogBatchRequestDto {
        return BusinessLogBatchRequestDto(
            requestTime = clock.now(),
            auth = AuthLogRequestDtoMapper.map(identity),
            logs = logs.map { log ->
                BusinessLogRequestDto(
                    processId = log.processId,
                    clientCreateDateTime = Instant.fromEpochMilliseconds(log.clientCreateDateTimeUtcMillis).toString(),
                    tag = log.tag,
                    body = log.body,
                    metadata = log.metadata.ifEmpty { null },
                    eventLogTypeName = log.eventLogTypeName
                )
            }
        )
    }
}
