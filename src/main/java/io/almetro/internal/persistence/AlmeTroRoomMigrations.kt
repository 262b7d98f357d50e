/*
 * Rebuilds `app_state` on the 2→3 upgrade so it holds at most one row, always with id 1. The rows
 * are copied into a new table, the old table is dropped, and the new one is renamed. Dropping must
 * precede the rename, or the name would clash.
 */
package io.almetro.internal.persistence

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            """
            CREATE TABLE IF NOT EXISTS app_state_new (
                id INTEGER NOT NULL,
                isAlreadyRegistered INTEGER NOT NULL,
                clientId TEXT NOT NULL,
                PRIMARY KEY(id)
            )
            """.trimIndent(),
        )

        // Prefers registered rows with a non-empty `clientId`, then the highest id. Example: rows
        // (id 3, unregistered) and (id 2, registered, "abc") keep id 2's data as id 1. An empty
        // table copies nothing.
        connection.execSQL(
            """
            INSERT OR REPLACE INTO app_state_new (id, isAlreadyRegistered, clientId)
            SELECT 1, isAlreadyRegistered, clientId
            FROM app_state
            ORDER BY
                CASE
                    WHEN isAlreadyRegistered = 1 AND clientId != '' THEN 0
                    ELSE 1
                END,
                id DESC
            LIMIT 1
            """.trimIndent(),
        )

        connection.execSQL("DROP TABLE app_state")
        connection.execSQL("ALTER TABLE app_state_new RENAME TO app_state")
    }
}
