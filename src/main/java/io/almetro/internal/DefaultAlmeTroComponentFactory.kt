/*
 * Builds the SDK's components with concrete classes. Storage is Room-backed when a database exists
 * and in-memory when it does not. The Ktor-based remote sources reuse the HttpClient and Json the
 * caller passes in. Clock, idGenerator, hooks and metadataProvider come from AlmeTroDependencies,
 * and config values are read here and handed to each constructor. The scheduler and the heartbeat
 * service are returned as null when the configured sync or heartbeat mode does not call for them.
 * Each method builds a new object from its arguments and keeps nothing between calls.
 */
package io.almetro.internal

import io.ktor.client.HttpClient
import io.almetro.api.AlmeTroControlApi
import io.almetro.api.AlmeTroLoggingApi
import io.almetro.config.HeartbeatMode
import io.almetro.config.AlmeTroConfig
import io.almetro.config.SyncMode
import io.almetro.domain.LogRepository
import io.almetro.internal.control.AlmeTroControlApiImpl
import io.almetro.internal.datasource.local.InMemoryLocalLogDataSource
import io.almetro.internal.datasource.local.InMemoryStateLocalDataSource
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.RoomLocalLogDataSource
import io.almetro.internal.datasource.local.RoomStateLocalDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.KtorRemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.KtorRemoteHeartbeatDataSource
import io.almetro.internal.datasource.remote.KtorRemoteLogDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.datasource.remote.RemoteLogDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.heartbeat.HeartbeatService
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.logging.AlmeTroLoggingApiImpl
import io.almetro.internal.network.BatchPayloadFactory
import io.almetro.internal.network.AlmeTroHttpClientFactory
import io.almetro.internal.network.AlmeTroJsonProvider
import io.almetro.internal.persistence.DatabaseProvider
import io.almetro.internal.persistence.AlmeTroRoomDatabase
import io.almetro.internal.registration.DeviceLivenessProbe
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.repository.DefaultLogRepository
import io.almetro.internal.state.ProcessState
import io.almetro.internal.sync.BatchedByTimeFlushScheduler

import kotlinx.serialization.json.Json

/**
 * A Kotlin object with no fields, so one instance serves every caller.
 */
internal object DefaultAlmeTroComponentFactory : AlmeTroComponentFactory {

    override fun createDatabase(dependencies: AlmeTroDependencies): AlmeTroRoomDatabase? {
        // DatabaseProvider decides from platformRuntimeConfig whether a database exists; a null
        // here makes the two local-store methods below fall back to in-memory stores.
        return DatabaseProvider.createDatabase(dependencies.platformRuntimeConfig)
    }

    override fun createLocalLogDataSource(
        database: AlmeTroRoomDatabase?,
        dependencies: AlmeTroDependencies,
    ): LocalLogDataSource {
        // Precedence: a non-null dependencies.localLogDataSource is used even when a database
        // exists, and only when it is null does the database decide. Example: no injected source
        // and a database gives the Room store; no injected source and no database gives the
        // in-memory store.
        return dependencies.localLogDataSource ?: if (database == null) {
            InMemoryLocalLogDataSource()
        } else {
            // Gets the same dependencies.clock and dependencies.idGenerator that
            // createLogRepository passes to DefaultLogRepository.
            RoomLocalLogDataSource(
                dao = database.logRecordDao(),
                clock = dependencies.clock,
                idGenerator = dependencies.idGenerator,
            )
        }
    }

    override fun createStateLocalDataSource(
        database: AlmeTroRoomDatabase?,
    ): StateLocalDataSource {
        // Unlike the log store, there is no injected override here, so a null database always
        // yields the in-memory state store.
        return if (database == null) {
            InMemoryStateLocalDataSource()
        } else {
            RoomStateLocalDataSource(database.stateDao())
        }
    }

    override fun createJson(): Json {
        // Hands back AlmeTroJsonProvider.instance instead of building a Json here.
        return AlmeTroJsonProvider.instance
    }

    override fun createHttpClient(
        config: AlmeTroConfig,
        logger: InternalSdkLogger,
        json: Json,
    ): HttpClient {
        // All client setup, driven by config, logger and json, is delegated to
        // AlmeTroHttpClientFactory.
        return AlmeTroHttpClientFactory.create(
            config = config,
            logger = logger,
            json = json,
        )
    }

    override fun createRemoteLogDataSource(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        stateLocalDataSource: StateLocalDataSource,
        logger: InternalSdkLogger,
        json: Json,
        httpClient: HttpClient,
    ): RemoteLogDataSource {
        // Each call makes a new BatchPayloadFactory used only by the data source built below. It
        // reads the state store and the clock, which is why this method needs
        // stateLocalDataSource.
        val batchPayloadFactory = BatchPayloadFactory(
            almeTroConfig = config,
            stateLocalDataSource = stateLocalDataSource,
            clock = dependencies.clock,
        )

        return KtorRemoteLogDataSource(
            config = config,
            httpClient = httpClient,
            batchPayloadFactory = batchPayloadFactory,
            json = json,
            clock = dependencies.clock,
        )
    }

    override fun createRemoteDeviceRegistrationDataSource(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        json: Json,
        httpClient: HttpClient,
    ): RemoteDeviceRegistrationDataSource {
        // Shares the caller's HttpClient and Json and takes its clock from dependencies.
        return KtorRemoteDeviceRegistrationDataSource(
            config = config,
            httpClient = httpClient,
            json = json,
            clock = dependencies.clock,
        )
    }

    override fun createRemoteHeartbeatDataSource(
        config: AlmeTroConfig,
        json: Json,
        httpClient: HttpClient,
    ): RemoteHeartbeatDataSource {
        // Unlike the log and registration sources, this one receives no clock, only config, client
        // and Json.
        return KtorRemoteHeartbeatDataSource(
            config = config,
            httpClient = httpClient,
            json = json,
        )
    }

    override fun createDeviceRegistrationCoordinator(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        stateLocalDataSource: StateLocalDataSource,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    ): DeviceRegistrationCoordinator {
        // No logger parameter reaches this method, so the snapshotter gets its own
        // InternalSdkLogger. That logger uses config.sdkLogLevel as its level and
        // dependencies.logger as its delegate.
        return DeviceRegistrationCoordinator(
            config = config,
            stateLocalDataSource = stateLocalDataSource,
            remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            clock = dependencies.clock,
            idGenerator = dependencies.idGenerator,
            deviceContextProviderSnapshotter = DeviceContextProviderSnapshotter(
                provider = dependencies.metadataProvider,
                logger = InternalSdkLogger(
                    configuredLevel = config.sdkLogLevel,
                    delegate = dependencies.logger,
                ),
            ),
        )
    }

    override fun createDeviceLivenessProbe(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        registrationCoordinator: DeviceRegistrationCoordinator,
        remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    ): DeviceLivenessProbe {
        // appIdProvider is a lambda, so config.clientIdentityProvider.appId is read each time the
        // probe calls it, not once here. The snapshotter is a new instance over the shared
        // metadataProvider.
        return DeviceLivenessProbe(
            appIdProvider = { config.clientIdentityProvider.appId },
            clock = dependencies.clock,
            logger = logger,
            registrationCoordinator = registrationCoordinator,
            remoteHeartbeatDataSource = remoteHeartbeatDataSource,
            deviceContextProviderSnapshotter = DeviceContextProviderSnapshotter(
                provider = dependencies.metadataProvider,
                logger = logger,
            ),
        )
    }

    override fun createLogRepository(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        localLogDataSource: LocalLogDataSource,
        stateLocalDataSource: StateLocalDataSource,
        remoteLogDataSource: RemoteLogDataSource,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
        deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
        deviceLivenessProbe: DeviceLivenessProbe,
        logger: InternalSdkLogger,
    ): LogRepository {
        // syncMode, deliveryPolicy and maxQueueSize are pulled out of config and passed
        // separately, although the whole config is passed too.
        return DefaultLogRepository(
            localLogDataSource = localLogDataSource,
            remoteLogDataSource = remoteLogDataSource,
            config = config,
            stateLocalDataSource = stateLocalDataSource,
            remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            syncMode = config.syncMode,
            deliveryPolicy = config.deliveryPolicy,
            maxQueueSize = config.maxQueueSize,
            clock = dependencies.clock,
            idGenerator = dependencies.idGenerator,
            logger = logger,
            deviceRegistrationCoordinator = deviceRegistrationCoordinator,
            deviceLivenessProbe = deviceLivenessProbe,
        )
    }

    override fun createScheduler(
        config: AlmeTroConfig,
        onFlushRequested: () -> Unit,
    ): BatchedByTimeFlushScheduler? {
        // Only SyncMode.BatchedByTime produces a scheduler, using its syncIntervalMillis. Every
        // other mode falls to else and yields null, which createControlApi passes on as
        // batchedByTimeFlushScheduler.
        return when (val syncMode = config.syncMode) {
            is SyncMode.BatchedByTime -> BatchedByTimeFlushScheduler(
                syncIntervalMillis = syncMode.syncIntervalMillis,
                onFlushRequested = onFlushRequested,
            )
            else -> null
        }
    }

    override fun createHeartbeatService(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        registrationCoordinator: DeviceRegistrationCoordinator,
        remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    ): HeartbeatService? {
        // This when is an expression with no else branch, so it must cover every HeartbeatMode; a
        // new mode would need its own branch here. Disabled gives null. Enabled copies its
        // interval and start flag and builds a separate snapshotter over the shared
        // metadataProvider.
        return when (val heartbeatMode = config.heartbeatMode) {
            is HeartbeatMode.Disabled -> null
            is HeartbeatMode.Enabled -> HeartbeatService(
                intervalMillis = heartbeatMode.intervalMillis,
                sendImmediatelyOnStart = heartbeatMode.sendImmediatelyOnStart,
                appIdProvider = { config.clientIdentityProvider.appId },
                clock = dependencies.clock,
                hooks = dependencies.hooks,
                logger = logger,
                registrationCoordinator = registrationCoordinator,
                remoteHeartbeatDataSource = remoteHeartbeatDataSource,
                deviceContextProviderSnapshotter = DeviceContextProviderSnapshotter(
                    provider = dependencies.metadataProvider,
                    logger = logger,
                ),
            )
        }
    }

    override fun createLoggingApi(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        processState: ProcessState,
        logRepository: LogRepository,
    ): AlmeTroLoggingApi {
        // Besides the repository and process state, the logging API gets hooks, clock and
        // metadataProvider straight from dependencies.
        return AlmeTroLoggingApiImpl(
            config = config,
            clock = dependencies.clock,
            logger = logger,
            hooks = dependencies.hooks,
            processState = processState,
            logRepository = logRepository,
            metadataProvider = dependencies.metadataProvider,
        )
    }

    override fun createControlApi(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        processState: ProcessState,
        logRepository: LogRepository,
        deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
        scheduler: BatchedByTimeFlushScheduler?,
    ): AlmeTroControlApi {
        // flushPolicy is read from config here. The scheduler is null unless the sync mode was
        // BatchedByTime.
        return AlmeTroControlApiImpl(
            logger = logger,
            hooks = dependencies.hooks,
            processState = processState,
            logRepository = logRepository,
            deviceRegistrationCoordinator = deviceRegistrationCoordinator,
            remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            flushPolicy = config.flushPolicy,
            batchedByTimeFlushScheduler = scheduler,
        )
    }
}
