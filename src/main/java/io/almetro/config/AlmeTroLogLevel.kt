package io.almetro.config

/**
 * Defines logging verbosity levels for the AlmeTro SDK.
 *
 * Use this to control how much internal diagnostic output is emitted to Logcat or other logging sinks.
 */
enum class AlmeTroLogLevel {

    /**
     * No logging output.
     *
     * Recommended for production environments or when performance is critical.
     */
    NONE,

    /**
     * Logs only error-level messages.
     *
     * Useful for capturing serious failures, rejections, or exceptions.
     */
    ERROR,

    /**
     * Logs warning and error messages.
     *
     * Helps identify configuration problems or recoverable issues.
     */
    WARN,

    /**
     * Logs high-level informational output in addition to warnings and errors.
     *
     * Useful for general visibility without excessive detail.
     */
    INFO,

    /**
     * Verbose output for all levels: debug, info, warnings, and errors.
     *
     * Recommended for development and troubleshooting.
     */
    DEBUG
}
