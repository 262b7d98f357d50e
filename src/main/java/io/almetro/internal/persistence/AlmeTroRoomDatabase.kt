/*
 * Declares the Room database for log records and app state at schema version 3. Instances are
 * built through AlmeTroRoomDatabaseConstructor, and each DAO accessor serves one table.
 */
package io.almetro.internal.persistence

import androidx.room.AutoMigration
import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [LogRecordEntity::class, AppStateEntity::class],
    version = 3,
    exportSchema = true,
    autoMigrations = [AutoMigration(from = 1, to = 2)],
)
@ConstructedBy(AlmeTroRoomDatabaseConstructor::class)
internal abstract class AlmeTroRoomDatabase : RoomDatabase() {
    abstract fun logRecordDao(): LogRecordDao

    abstract fun stateDao(): StateDao
}
