package io.almetro.config

/**
 * Controls how exceptions are captured in log records.
 */
enum class ThrowableHandlingMode {
    /** Captures only the exception. */
    EXCEPTION_ONLY,

    /** Captures the full exception stack trace. */
    FULL_STACKTRACE
}
