package io.almetro

import io.almetro.config.SyncMode
import io.almetro.domain.LogSeverity
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PersistenceTest : SdkTest() {
    private val queued get() = config().copy(syncMode = SyncMode.BatchedBySize(logCount = 100))

    @Test
    fun `records queued before shutdown are delivered after a restart`() {
        val first = start(config = queued)
        first.logTechnical(LogSeverity.INFO, "before")
        first.logBusiness("SIGNED_IN", "before too")
        eventually { first.getQueueSize() == 2 }
        // Shutdown leaves the two records in the database file, which the second instance opens.
        first.shutdown()

        val second = start(config = queued)
        // The count is read right after start, before any flush.
        assertEquals(2, second.getQueueSize())
        runBlocking { second.flushBlocking() }
        assertEquals(listOf("before"), technicalBodies())
        assertEquals(listOf("before too"), businessBodies())
        assertEquals(0, second.getQueueSize())
    }

    @Test
    fun `a version 2 database opens at version 3 with one app state row`() {
        // Runs after startRelay has emptied the file, so these tables are the only ones and the
        // version is set by hand below.
        DriverManager.getConnection("jdbc:sqlite:almetro.db").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate(
                    "CREATE TABLE `log_record` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `processId` TEXT, " +
                        "`clientCreateDateTimeUtcMillis` INTEGER NOT NULL, `tag` TEXT, `body` TEXT NOT NULL, " +
                        "`metadataJson` TEXT NOT NULL DEFAULT '{}', `severity` TEXT NOT NULL, `eventLogTypeName` TEXT, " +
                        "`createdAtUtcMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                statement.executeUpdate("CREATE TABLE `app_state` (`id` INTEGER NOT NULL, `isAlreadyRegistered` INTEGER NOT NULL, `clientId` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // Four rows, two unregistered with an empty clientId and two registered; the
                // expected result keeps the registered row with the highest id, 3, stored under id
                // 1.
                statement.executeUpdate("INSERT INTO app_state VALUES (1, 0, ''), (2, 1, 'older'), (3, 1, 'kept'), (4, 0, '')")
                // Version 2 sends RoomDatabase's prepareSchema down the migration path instead of
                // table creation.
                statement.executeUpdate("PRAGMA user_version = 2")
            }
        }

        val sdk = start()
        // The kept registration is the one used: the relay does not know it, so it is registered again.
        runBlocking { sdk.renameDevice("migrated") }
        // The relay's only device id is the clientId read from the migrated row.
        assertEquals(setOf("kept"), relay.devices.keys)

        DriverManager.getConnection("jdbc:sqlite:almetro.db").use { connection ->
            connection.createStatement().use { statement ->
                assertEquals(3, statement.executeQuery("PRAGMA user_version").apply { next() }.getInt(1))
                val rows = statement.executeQuery("SELECT id, isAlreadyRegistered, clientId FROM app_state")
                val all = generateSequence { if (rows.next()) listOf(rows.getInt(1), rows.getInt(2), rows.getString(3)) else null }.toList()
                // Exactly one row remains: id 1, the registered flag set and clientId kept.
                assertEquals(listOf(listOf(1, 1, "kept")), all)
            }
        }
    }
}
