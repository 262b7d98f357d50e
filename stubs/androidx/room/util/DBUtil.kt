// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room.util

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Runs [block] on [db]'s connection once no other DAO call is using it; with [inTransaction] the
 * block's writes are rolled back when it throws.
 */
suspend fun <R> performSuspending(
    db: RoomDatabase,
    isReadOnly: Boolean,
    inTransaction: Boolean,
    block: (SQLiteConnection) -> R,
): R = db.useConnection(isReadOnly, inTransaction, block)

/**
 * Called before migrations. The triggers it would drop belong to full-text-search tables, which
 * this project's schema does not declare, so there is never one to drop.
 */
fun dropFtsSyncTriggers(connection: SQLiteConnection) {
}

/** Index of the result column [name] of a prepared query; throws when the query has none. */
fun getColumnIndexOrThrow(statement: SQLiteStatement, name: String): Int {
    val names = (0 until statement.getColumnCount()).map { statement.getColumnName(it) }
    // Exact name only; Room also matches the name wrapped in backticks.
    val index = names.indexOf(name)
    require(index >= 0) { "Column '$name' does not exist; the query has $names" }
    return index
}
