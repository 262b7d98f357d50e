/*
 * Defines one log_record row shared by technical and business records. The kind column tells them
 * apart, and metadata is stored as JSON text.
 */
package io.almetro.internal.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "log_record")
internal data class LogRecordEntity(
    @PrimaryKey
    val id: String,
    val kind: String,
    val processId: String?,
    val clientCreateDateTimeUtcMillis: Long,
    val tag: String?,
    val body: String,
    @ColumnInfo(defaultValue = "{}")
    val metadataJson: String = "{}",
    val severity: String,
    val eventLogTypeName: String?,
    val createdAtUtcMillis: Long,
)
