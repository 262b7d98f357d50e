// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Inserts entities with the INSERT statement and bindings that the generated code supplies. */
abstract class EntityInsertAdapter<T> {
    protected abstract fun createQuery(): String

    protected abstract fun bind(statement: SQLiteStatement, entity: T)

    fun insert(connection: SQLiteConnection, entity: T) {
        connection.prepare(createQuery()).use { statement ->
            bind(statement, entity)
            statement.step()
        }
    }

    /**
     * Inserts each entity in turn; the caller's transaction makes the list all or nothing. A
     * statement per entity keeps SQLiteStatement free of a reset it would need only here.
     */
    fun insert(connection: SQLiteConnection, entities: Iterable<T>) {
        entities.forEach { insert(connection, it) }
    }
}
