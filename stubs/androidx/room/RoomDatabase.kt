// Stand-in for androidx.room, written for this project from what its Room code calls; it is not
// the real library. It hands the SQL work to the SQLite JDBC driver.
package androidx.room

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import java.sql.DriverManager
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Base of a generated database: it opens the file, brings its schema to the declared version and
 * lends its one connection to the DAOs, one call at a time.
 */
abstract class RoomDatabase {
    private lateinit var connection: SQLiteConnection

    // DAOs are called from many coroutines, and a single JDBC connection must not be shared
    // between threads at the same time.
    private val connectionLock = Mutex()

    protected abstract fun createOpenDelegate(): RoomOpenDelegate

    protected abstract fun createInvalidationTracker(): InvalidationTracker

    protected abstract fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>>

    abstract fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>>

    abstract fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration>

    /** Called on every open; nothing observes table changes here, so there is nothing to start. */
    protected fun internalInitInvalidationTracker(connection: SQLiteConnection) {
    }

    internal suspend fun <R> useConnection(
        isReadOnly: Boolean,
        inTransaction: Boolean,
        block: (SQLiteConnection) -> R,
    ): R = connectionLock.withLock {
        // JDBC blocks, so the work leaves the caller's dispatcher.
        withContext(Dispatchers.IO) {
            if (inTransaction) {
                // A writer takes the write lock at BEGIN, so a busy file stops it before any write
                // rather than halfway through.
                val begin = if (isReadOnly) "BEGIN DEFERRED" else "BEGIN IMMEDIATE"
                connection.transaction(begin, block)
            } else {
                block(connection)
            }
        }
    }

    private fun open(name: String, migrations: List<Migration>) {
        val connection = SQLiteConnection(DriverManager.getConnection("jdbc:sqlite:$name"))
        try {
            val delegate = createOpenDelegate()
            // One transaction, so a failed creation or migration leaves the file as it was.
            connection.transaction("BEGIN IMMEDIATE") { prepareSchema(it, delegate, migrations) }
            delegate.onOpen(connection)
        } catch (e: Throwable) {
            connection.close()
            throw e
        }
        this.connection = connection
    }

    private fun prepareSchema(
        connection: SQLiteConnection,
        delegate: RoomOpenDelegate,
        migrations: List<Migration>,
    ) {
        val version = connection.prepare("PRAGMA user_version").use {
            it.step()
            it.getLong(0).toInt()
        }
        when {
            // A file already at the declared version is used as is. Room would also compare the
            // identity hash in room_master_table and throw on a mismatch.
            version == delegate.version -> return
            // A new file has no tables yet and version 0.
            version == 0 -> {
                delegate.createAllTables(connection)
                delegate.onCreate(connection)
            }
            version > delegate.version -> error(
                "Database version $version is newer than ${delegate.version}; no downgrade exists",
            )
            else -> {
                // The builder's migrations come first, so they win over an auto-migration for
                // the same step.
                val path = migrationPath(
                    version,
                    delegate.version,
                    migrations + createAutoMigrations(emptyMap()),
                )
                delegate.onPreMigrate(connection)
                path.forEach { it.migrate(connection) }
                val result = delegate.onValidateSchema(connection)
                check(result.isValid) { "Migration didn't properly handle: ${result.message}" }
                delegate.onPostMigrate(connection)
            }
        }
        connection.execSQL("PRAGMA user_version = ${delegate.version}")
    }

    // Each step takes the migration that reaches furthest without passing the target.
    private fun migrationPath(from: Int, to: Int, migrations: List<Migration>): List<Migration> {
        val path = mutableListOf<Migration>()
        var at = from
        while (at < to) {
            val step = migrations
                .filter { it.startVersion == at && it.endVersion in at + 1..to }
                .maxByOrNull { it.endVersion }
                ?: error("No migration from version $at towards $to (database at $from)")
            path += step
            at = step.endVersion
        }
        return path
    }

    private fun <R> SQLiteConnection.transaction(begin: String, block: (SQLiteConnection) -> R): R {
        execSQL(begin)
        try {
            val result = block(this)
            execSQL("COMMIT")
            return result
        } catch (e: Throwable) {
            // A failed COMMIT may already have ended the transaction; the original error matters.
            runCatching { execSQL("ROLLBACK") }.exceptionOrNull()?.let(e::addSuppressed)
            throw e
        }
    }

    /** Configures and opens a database of type [T]; made by [Room.databaseBuilder]. */
    class Builder<T : RoomDatabase> @PublishedApi internal constructor(
        private val klass: Class<T>,
        private val name: String,
    ) {
        private val migrations = mutableListOf<Migration>()

        fun addMigrations(vararg migrations: Migration): Builder<T> = apply {
            this.migrations += migrations
        }

        /**
         * Builds [T] through the object named by its @ConstructedBy and opens the file `name`,
         * relative to the working directory. Throws when the file cannot be brought to the
         * declared version.
         */
        fun build(): T {
            // Java reflection only: kotlin-reflect is not on the classpath.
            val constructedBy = checkNotNull(klass.getAnnotation(ConstructedBy::class.java)) {
                "${klass.name} has no @ConstructedBy"
            }
            @Suppress("UNCHECKED_CAST")
            val constructor = constructedBy.value.java.getField("INSTANCE").get(null)
                as RoomDatabaseConstructor<T>
            return constructor.initialize().also { it.open(name, migrations.toList()) }
        }
    }
}
