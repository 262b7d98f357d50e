/*
 * Builds the Room database stored as almetro.db with MIGRATION_2_3 registered; each call builds a
 * new instance.
 */
package io.almetro.internal.persistence

import androidx.room.Room
import io.almetro.internal.platform.PlatformRuntimeConfig

internal object DatabaseProvider {
    fun createDatabase(platformRuntimeConfig: PlatformRuntimeConfig): AlmeTroRoomDatabase? {
        return Room.databaseBuilder<AlmeTroRoomDatabase>(
            name = "almetro.db"
        ).addMigrations(MIGRATION_2_3).build()
    }
}
