// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

import androidx.sqlite.SQLiteConnection

/**
 * The generated schema callbacks that [RoomDatabase] runs when it opens the file. The identity
 * hashes are kept as given; this stand-in does not compare them with the file.
 */
abstract class RoomOpenDelegate(
    val version: Int,
    val identityHash: String,
    val legacyIdentityHash: String,
) {
    abstract fun createAllTables(connection: SQLiteConnection)

    abstract fun dropAllTables(connection: SQLiteConnection)

    abstract fun onCreate(connection: SQLiteConnection)

    abstract fun onOpen(connection: SQLiteConnection)

    abstract fun onPreMigrate(connection: SQLiteConnection)

    abstract fun onPostMigrate(connection: SQLiteConnection)

    abstract fun onValidateSchema(connection: SQLiteConnection): ValidationResult

    /** Whether the migrated tables match the declared ones; [message] says how they differ. */
    class ValidationResult(
        val isValid: Boolean,
        val message: String?,
    )
}
