// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library.
package androidx.room

import kotlin.reflect.KClass

// The schema these annotations describe is already spelled out in the generated code, so nothing
// reads them at run time except @ConstructedBy, which the builder needs.

/** Marks a Room database class with its tables, schema version and automatic migrations. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Database(
    val entities: Array<KClass<*>>,
    val version: Int,
    val exportSchema: Boolean = true,
    val autoMigrations: Array<AutoMigration> = [],
)

/** One schema step that the generated code migrates without hand-written SQL. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class AutoMigration(
    val from: Int,
    val to: Int,
)

/** Names the object whose initialize() builds the database; see [RoomDatabase.Builder.build]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ConstructedBy(
    val value: KClass<*>,
)

/** Marks an interface whose implementation is generated. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Dao

/** Marks a DAO function that inserts its entity argument(s). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class Insert(
    val onConflict: Int = OnConflictStrategy.ABORT,
)

/** What an insert does with a row whose primary key is already stored. */
object OnConflictStrategy {
    /** Deletes the stored row and inserts the new one. */
    const val REPLACE: Int = 1

    /** Fails the statement, undoing it. */
    const val ABORT: Int = 3
}

/** Marks a DAO function that runs the given SQL. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class Query(
    val value: String,
)

/** Marks a class stored as one table row. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Entity(
    val tableName: String = "",
)

/** Marks the primary key property of an entity. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class PrimaryKey

/** Column settings of an entity property. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class ColumnInfo(
    val defaultValue: String = "",
)
