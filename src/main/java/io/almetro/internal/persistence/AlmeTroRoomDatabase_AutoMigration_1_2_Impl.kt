/*
 * Moves the schema from version 1 to version 2.
 */
package io.almetro.internal.persistence

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class AlmeTroRoomDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
	override fun migrate(connection: SQLiteConnection) {
		// The default gives existing rows an empty JSON object, so the NOT NULL constraint holds
		// for them.
		SQLite.execSQL(connection, "ALTER TABLE `log_record` ADD COLUMN `metadataJson` TEXT NOT NULL DEFAULT '{}'")
	}
}
