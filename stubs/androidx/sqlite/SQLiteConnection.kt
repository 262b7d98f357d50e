// Stand-in for androidx.sqlite, written for this project from what its Room code calls; it is not
// the real library. It hands the SQL work to the SQLite JDBC driver.
package androidx.sqlite

import java.sql.Connection

/**
 * One open SQLite database file. Callers take turns on it (see RoomDatabase), because a JDBC
 * connection is not meant for concurrent use.
 */
class SQLiteConnection internal constructor(
    private val jdbc: Connection,
) : AutoCloseable {
    /** Compiles [sql]; the caller closes the statement. */
    fun prepare(sql: String): SQLiteStatement = SQLiteStatement(jdbc.prepareStatement(sql))

    override fun close() {
        jdbc.close()
    }
}
