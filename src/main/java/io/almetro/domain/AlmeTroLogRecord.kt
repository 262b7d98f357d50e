/*
 * Sealed contract for log records, so implementations stay in this module; processId and tag are
 * nullable.
 */
package io.almetro.domain

sealed interface AlmeTroLogRecord {
    val processId: String?
    val clientCreateDateTimeUtcMillis: Long
    val tag: String?
    val body: String
    val metadata: Map<String, String>
}
