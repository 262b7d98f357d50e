package io.almetro.domain

/**
 * Enum representing the severity level of a log record.
 */
enum class LogSeverity {
    /**
     * Constants are declared from least to most severe, so ordinal comparison ranks severity.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
