package io.almetro.config

/**
 * Defines HTTP logging verbosity for AlmeTro SDK network requests.
 *
 * This controls what's printed to Logcat or a logging interceptor when the SDK sends or receives data.
 */
enum class NetworkLogLevel {

    /**
     * No logging of any kind.
     */
    NONE,

    /**
     * Logs the request method and URL and response code only.
     *
     * Lightweight logging for visibility into basic traffic.
     */
    BASIC,

    /**
     * Logs request and response headers.
     *
     * Helpful for debugging authentication, encoding, or retry logic.
     */
    HEADERS,

    /**
     * Logs full request and response bodies.
     *
     * Use cautiously in production, as sensitive data may be printed.
     */
    BODY,

    /**
     * Logs everything.
     *
     * Equivalent to enabling BASIC, HEADERS, and BODY all at once.
     */
    ALL
}
