// Stand-in for androidx.sqlite, written for this project from what its Room code calls; it is not
// the real library. It hands the SQL work to the SQLite JDBC driver.
package androidx.sqlite

/** Runs one SQL statement whose result rows, if any, are not needed. */
fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { it.step() }
}

/** The function form of [execSQL] that Room's generated auto-migrations call. */
object SQLite {
    fun execSQL(connection: SQLiteConnection, sql: String) {
        connection.execSQL(sql)
    }
}
