/*
 * Enumerates the two outcomes a send can report: sent or deferred.
 */
package io.almetro.internal.repository

internal enum class SendResult {
    SENT,
    DEFERRED,
}
