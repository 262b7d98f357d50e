package io.almetro

import io.almetro.api.AlmeTro
import io.almetro.api.AlmeTroSdk
import io.almetro.config.AlmeTroClientIdentityProvider
import io.almetro.config.AlmeTroConfig
import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.AlmeTroDependencies
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.MetadataProvider
import io.almetro.runtime.SystemClock
import io.almetro.runtime.UuidIdGenerator
import java.sql.DriverManager
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.fail
import relay.RelayServer

const val APP_ID = "test-app"
/**
 * The relay starts with the same Base64 secret, so requests are accepted until a test changes
 * identity.secretKey.
 */
val SECRET: String = Base64.getEncoder().encodeToString("test-secret".toByteArray())
const val TECHNICAL_PATH = "api/v1/client/event-logs/technical"

/** A host identity whose values a test changes while the SDK runs. */
class MutableIdentity : AlmeTroClientIdentityProvider {
    /**
     * Volatile because the SDK reads these on its own threads while the test writes them.
     */
    @Volatile override var appId = APP_ID
    @Volatile override var deviceName = "test-device"
    @Volatile override var secretKey = SECRET
}

/** Records every hook call as a line, e.g. "flushCompleted 2". */
class RecordingHooks : AlmeTroHooks {
    /**
     * Hooks are called on SDK threads while the test polls these lists.
     */
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<Throwable>()
    override fun onFlushCompleted(flushedLogCount: Int) { events += "flushCompleted $flushedLogCount" }
    override fun onDataCleared() { events += "dataCleared" }
    override fun onHeartbeat(serverTime: Instant) { events += "heartbeat $serverTime" }
    override fun onError(throwable: Throwable) { errors += throwable }
    override fun onTechnicalLogRecorded(record: TechnicalLogRecord) { events += "technical ${record.body}" }
    override fun onBusinessLogRecorded(record: BusinessLogRecord) { events += "business ${record.body}" }
}

/**
 * Starts the relay stand-in in-process on a free port and the SDK the way a host does, on an
 * emptied almetro.db in the working directory (target/, see pom.xml).
 */
abstract class SdkTest {
    lateinit var relay: RelayServer
    val identity = MutableIdentity()
    val hooks = RecordingHooks()
    val logLines = CopyOnWriteArrayList<Pair<AlmeTroLogLevel, String>>()
    /**
     * Every instance a test starts is shut down after it.
     */
    private val started = mutableListOf<AlmeTro>()

    @BeforeEach
    fun startRelay() {
        // Emptying happens before each test, so the first open finds version 0 and creates the
        // schema.
        emptyDatabase()
        // Port 0 picks a free port; config() reads relay.port only after start.
        relay = RelayServer(port = 0, appId = APP_ID, secretKeyBase64 = SECRET).apply { start() }
    }

    @AfterEach
    fun stopAll() {
        started.forEach { it.shutdown() }
        relay.stop()
    }

    fun config() = AlmeTroConfig(
        clientIdentityProvider = identity,
        applicationVersion = "1.0.0",
        baseUrl = "http://127.0.0.1:${relay.port}/device-gateway/",
    )

    /**
     * A null data source makes the SDK use its own; PersistenceTest relies on that being
     * almetro.db.
     */
    fun start(
        config: AlmeTroConfig = config(),
        metadataProvider: MetadataProvider? = null,
        localLogDataSource: LocalLogDataSource? = null,
        platformRuntimeConfig: PlatformRuntimeConfig = PlatformRuntimeConfig(),
    ): AlmeTro = AlmeTroSdk.initialize(
        config = config,
        dependencies = AlmeTroDependencies(
            clock = SystemClock,
            logger = { level, message, _ -> logLines += level to message },
            hooks = hooks,
            idGenerator = UuidIdGenerator,
            localLogDataSource = localLogDataSource,
            stateLocalDataSource = null,
            platformRuntimeConfig = platformRuntimeConfig,
            metadataProvider = metadataProvider,
        ),
    ).also { started += it }

    /**
     * Drops every table in place. Deleting the file instead would leave earlier tests' instances,
     * which are never closed, on the old file while sharing its journal path with the new one, and
     * SQLite then deletes one file's journal as "hot" under the other's commit.
     */
    private fun emptyDatabase() = DriverManager.getConnection("jdbc:sqlite:almetro.db").use { connection ->
        connection.createStatement().use { statement ->
            val tables = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
                .use { rows -> generateSequence { if (rows.next()) rows.getString(1) else null }.toList() }
            // Table names come from sqlite_master and are backquoted.
            tables.forEach { statement.executeUpdate("DROP TABLE `$it`") }
            // Version 0 makes the next open create the schema afresh rather than migrate.
            statement.executeUpdate("PRAGMA user_version = 0")
        }
    }

    /** Technical log bodies the relay stored, in arrival order. */
    fun technicalBodies() = relay.technicalLogs.map { it.log.text("body") }

    fun businessBodies() = relay.businessLogs.map { it.log.text("body") }
}

/**
 * Null for a missing key, a JSON null, a number, a boolean or a nested object.
 */
fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Polls [condition] until it holds, failing after [timeoutMillis]. */
fun eventually(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // Fails only after one more check past the deadline, polling every 20 ms.
        if (System.currentTimeMillis() > deadline) fail("condition not met within $timeoutMillis ms")
        Thread.sleep(20)
    }
}

/** Gives background work time to act, for checks that something did not happen. */
fun settle() = Thread.sleep(500)
