// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

/** Entry point for building a database. */
object Room {
    /** [name] is the SQLite file to open, relative to the working directory. */
    inline fun <reified T : RoomDatabase> databaseBuilder(name: String): RoomDatabase.Builder<T> =
        RoomDatabase.Builder(T::class.java, name)
}
