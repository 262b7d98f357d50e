// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room.migration

import androidx.sqlite.SQLiteConnection

/** Moves the schema from [startVersion] to [endVersion]; it runs inside the open transaction. */
abstract class Migration(
    val startVersion: Int,
    val endVersion: Int,
) {
    abstract fun migrate(connection: SQLiteConnection)
}

/** Extra behaviour of an automatic migration; this project's auto-migration needs none. */
interface AutoMigrationSpec
