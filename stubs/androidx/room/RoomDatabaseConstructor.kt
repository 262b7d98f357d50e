// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

/** Builds the generated implementation of a database class without reflection. */
interface RoomDatabaseConstructor<T : RoomDatabase> {
    fun initialize(): T
}
