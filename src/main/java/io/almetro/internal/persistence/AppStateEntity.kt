/*
 * Room table for one app-wide row of registration state, keyed by APP_STATE_SINGLETON_ID by
 * default.
 */
package io.almetro.internal.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_state")
internal data class AppStateEntity(
    @PrimaryKey
    val id: Int = APP_STATE_SINGLETON_ID,
    val isAlreadyRegistered: Boolean,
    val clientId: String
)
