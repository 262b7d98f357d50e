// Stand-in for androidx.sqlite, written for this project from what its Room code calls; it is not
// the real library. It hands the SQL work to the SQLite JDBC driver.
package androidx.sqlite

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * A compiled statement. Parameters are bound from index 1 and result columns are read from
 * index 0, as Room's generated code expects.
 */
class SQLiteStatement internal constructor(
    private val jdbc: PreparedStatement,
) : AutoCloseable {
    private var executed = false
    private var rows: ResultSet? = null

    fun bindLong(index: Int, value: Long) {
        jdbc.setLong(index, value)
    }

    fun bindText(index: Int, value: String) {
        jdbc.setString(index, value)
    }

    fun bindNull(index: Int) {
        jdbc.setNull(index, Types.NULL)
    }

    /**
     * Moves to the next result row and tells whether there is one. JDBC runs the whole statement
     * on the first call, so a statement that returns no rows is complete after it.
     */
    fun step(): Boolean {
        if (!executed) {
            executed = true
            if (jdbc.execute()) rows = jdbc.resultSet
        }
        return rows?.next() ?: false
    }

    fun getLong(index: Int): Long = row().getLong(index + 1)

    /** Reads a text column; callers check [isNull] first for nullable columns. */
    fun getText(index: Int): String =
        checkNotNull(row().getString(index + 1)) { "Column $index is NULL" }

    fun isNull(index: Int): Boolean = row().getObject(index + 1) == null

    // The driver knows the result columns of a query right after prepare, before step().
    fun getColumnCount(): Int = jdbc.metaData.columnCount

    fun getColumnName(index: Int): String = jdbc.metaData.getColumnName(index + 1)

    override fun close() {
        rows?.close()
        jdbc.close()
    }

    private fun row(): ResultSet = checkNotNull(rows) { "step() has not returned a row" }
}
