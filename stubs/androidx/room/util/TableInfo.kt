// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room.util

import androidx.sqlite.SQLiteConnection

/**
 * The shape of one table, as declared by the generated code or as read from the file; migration
 * validation compares the two.
 */
class TableInfo(
    val name: String,
    val columns: Map<String, Column>,
    val foreignKeys: Set<ForeignKey>,
    val indices: Set<Index>,
) {
    override fun equals(other: Any?): Boolean =
        other is TableInfo &&
            name == other.name &&
            columns == other.columns &&
            foreignKeys == other.foreignKeys &&
            indices == other.indices

    override fun hashCode(): Int = 31 * name.hashCode() + columns.hashCode()

    // One column a line, sorted by name, so the expected and found shapes line up in a message.
    override fun toString(): String =
        "TableInfo(name = '$name')" +
            columns.values.sortedBy { it.name }.joinToString("") { "\n    $it" } +
            "\n    foreignKeys = $foreignKeys, indices = $indices"

    /**
     * One column. [createdFrom] says where the description came from and is left out of equality,
     * since the two sides of a comparison always differ there.
     */
    class Column(
        val name: String,
        val type: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
        val defaultValue: String?,
        val createdFrom: Int,
    ) {
        /**
         * Room compares type affinity, so INT and INTEGER match there; this compares the type
         * text, so they differ here.
         */
        override fun equals(other: Any?): Boolean =
            other is Column &&
                name == other.name &&
                // SQLite treats type names without regard to case.
                type.equals(other.type, ignoreCase = true) &&
                notNull == other.notNull &&
                primaryKeyPosition == other.primaryKeyPosition &&
                defaultValue == other.defaultValue

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String =
            "Column(name = '$name', type = '$type', notNull = $notNull, " +
                "primaryKeyPosition = $primaryKeyPosition, defaultValue = $defaultValue)"
    }

    /**
     * A foreign key. This project's schema declares none and [read] reports none, so the type has
     * no members: a schema that gains one must extend this stand-in first.
     */
    class ForeignKey private constructor()

    /** An index; like [ForeignKey], absent from this project's schema and from [read]. */
    class Index private constructor()

    companion object {
        // The generated code marks its own columns with 1.
        private const val CREATED_FROM_DATABASE = 2

        /** Reads [tableName]'s columns from the file; a missing table has no columns. */
        fun read(connection: SQLiteConnection, tableName: String): TableInfo {
            val columns = mutableMapOf<String, Column>()
            connection.prepare("PRAGMA table_info(`$tableName`)").use { statement ->
                // Result columns: cid, name, type, notnull, dflt_value, pk.
                while (statement.step()) {
                    val name = statement.getText(1)
                    columns[name] = Column(
                        name = name,
                        type = statement.getText(2),
                        notNull = statement.getLong(3) != 0L,
                        primaryKeyPosition = statement.getLong(5).toInt(),
                        defaultValue = if (statement.isNull(4)) null else statement.getText(4),
                        createdFrom = CREATED_FROM_DATABASE,
                    )
                }
            }
            return TableInfo(tableName, columns, emptySet(), emptySet())
        }
    }
}
