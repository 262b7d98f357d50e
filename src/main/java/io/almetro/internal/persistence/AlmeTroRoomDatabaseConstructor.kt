package io.almetro.internal.persistence

import androidx.room.RoomDatabaseConstructor

/**
 * Each platform's actual object supplies initialize(), which builds the database without
 * reflection.
 */
@Suppress("KotlinNoActualForExpect")
internal expect object AlmeTroRoomDatabaseConstructor : RoomDatabaseConstructor<AlmeTroRoomDatabase> {
    override fun initialize(): AlmeTroRoomDatabase
}
