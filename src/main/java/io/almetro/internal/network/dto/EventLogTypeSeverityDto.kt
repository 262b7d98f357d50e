/*
 * Event log severity levels, declared in order from VERBOSE up to ERROR.
 */
package io.almetro.internal.network.dto

internal enum class EventLogTypeSeverityDto {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
