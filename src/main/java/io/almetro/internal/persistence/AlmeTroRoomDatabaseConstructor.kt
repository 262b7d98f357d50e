package io.almetro.internal.persistence

import androidx.room.RoomDatabaseConstructor

/**
 * The JVM build has a single platform, so this plain object supplies initialize(), which builds
 * the generated database without reflection.
 */
internal object AlmeTroRoomDatabaseConstructor : RoomDatabaseConstructor<AlmeTroRoomDatabase> {
    override fun initialize(): AlmeTroRoomDatabase = AlmeTroRoomDatabase_Impl()
}
