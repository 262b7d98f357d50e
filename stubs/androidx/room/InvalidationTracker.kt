// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

/**
 * The tables whose changes Room would report to observers. Nothing in this project observes
 * them, so the tracker only records what the generated code declares.
 */
class InvalidationTracker(
    val database: RoomDatabase,
    val shadowTables: Map<String, String>,
    val viewTables: Map<String, Set<String>>,
    vararg val tables: String,
)
