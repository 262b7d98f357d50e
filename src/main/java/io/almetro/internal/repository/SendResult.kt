package io.almetro.internal.repository

/**
 * Outcome of one send attempt: transmitted now, or left for later.
 */
private enum class SendResult {
    SENT,
    DEFERRED,
}
