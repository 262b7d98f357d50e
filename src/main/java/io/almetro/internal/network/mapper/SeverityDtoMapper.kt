/*
 * Maps each domain log severity to the request enum of the same name. Because the when has no else
 * branch, a new LogSeverity case stops compilation until it is mapped here.
 */
package io.almetro.internal.network.mapper

import io.almetro.domain.LogSeverity
import io.almetro.internal.network.dto.EventLogTypeSeverityDto

internal object SeverityDtoMapper {
    fun map(severity: LogSeverity): EventLogTypeSeverityDto {
        return when (severity) {
            LogSeverity.VERBOSE -> EventLogTypeSeverityDto.VERBOSE
            LogSeverity.DEBUG -> EventLogTypeSeverityDto.DEBUG
            LogSeverity.INFO -> EventLogTypeSeverityDto.INFO
            LogSeverity.WARN -> EventLogTypeSeverityDto.WARN
            LogSeverity.ERROR -> EventLogTypeSeverityDto.ERROR
        }
    }
}
