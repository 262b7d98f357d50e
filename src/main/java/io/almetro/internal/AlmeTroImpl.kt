/*
 * Builds the SDK instance. The companion's create method wires storage, HTTP, registration,
 * heartbeat and logging components through a replaceable factory, and the class forwards the
 * logging, control and device-context API calls to the objects it was built with. A single process
 * state, SDK logger, JSON instance, HTTP client and registration coordinator are created once and
 * handed to several components, so they all share them. The flush scheduler and heartbeat service
 * are started only after every API object exists, and shutdown stops the components in a fixed
 * order.
 */
package io.almetro.internal

import io.ktor.client.HttpClient
import io.almetro.api.AlmeTro
import io.almetro.api.AlmeTroControlApi
import io.almetro.api.AlmeTroDeviceContextApi
import io.almetro.api.AlmeTroLoggingApi
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.DeviceGeolocationData
import io.almetro.domain.LogRepository
import io.almetro.domain.LogSeverity
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.datasource.remote.RemoteLogDataSource
import io.almetro.internal.device.AlmeTroDeviceContextApiImpl
import io.almetro.internal.heartbeat.HeartbeatService
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.logging.ShutdownableLoggingApi
import io.almetro.internal.persistence.AlmeTroRoomDatabase
import io.almetro.internal.registration.DeviceLivenessProbe
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.state.ProcessState
import io.almetro.internal.sync.BatchedByTimeFlushScheduler
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Composition root for AlmeTro.
 *
 * # Responsibilities
 * - Wire all internal components together
 * - Own component lifecycle (start/stop)
 *
 * @see AlmeTro
 */
internal class AlmeTroImpl private constructor(
    override val config: AlmeTroConfig,
    private val loggingApi: AlmeTroLoggingApi,
    private val controlApi: AlmeTroControlApi,
    private val deviceContextApi: AlmeTroDeviceContextApi,
    private val heartbeatService: HeartbeatService?,
) : AlmeTro,
    AlmeTroLoggingApi by loggingApi,
    AlmeTroControlApi by controlApi,
    AlmeTroDeviceContextApi by deviceContextApi {

    /**
     * Stops logging first, then control, then heartbeat; the heartbeat service is only stopped
     * when create produced one.
     */
    override fun shutdown() {
        // Only logging implementations that also implement ShutdownableLoggingApi are shut down;
        // any other logging API is left untouched.
        if (loggingApi is ShutdownableLoggingApi) {
            // runBlocking blocks the calling thread until the suspending shutdown returns, so the
            // control API and heartbeat are stopped only after logging has finished.
            runBlocking { loggingApi.shutdown() }
        }
        controlApi.shutdown()
        heartbeatService?.stop()
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to obtain an instance; passing a
         * different factory lets callers replace how individual components are built.
         */
        fun create(
            config: AlmeTroConfig,
            dependencies: AlmeTroDependencies,
            componentFactory: AlmeTroComponentFactory = DefaultAlmeTroComponentFactory,
        ): AlmeTro {
            // The same process state is passed to both the logging API and the control API below.
            val processState = ProcessState()
            // Wraps the host's logger, which may be null, using the configured SDK log level; this
            // one logger is handed to all components that take a logger.
            val sdkLogger = InternalSdkLogger(config.sdkLogLevel, dependencies.logger)

            val database = componentFactory.createDatabase(dependencies)
            val localLogDataSource = componentFactory.createLocalLogDataSource(database, dependencies)
            // A state data source supplied by the host in dependencies takes precedence; the
            // factory builds one on the database only when none was supplied.
            val stateLocalDataSource = dependencies.stateLocalDataSource
                ?: componentFactory.createStateLocalDataSource(database)

            // One Json instance and one HTTP client are reused by all three remote data sources.
            val json = componentFactory.createJson()
            val httpClient = componentFactory.createHttpClient(config, sdkLogger, json)

            val remoteLogDataSource = componentFactory.createRemoteLogDataSource(
                config = config,
                dependencies = dependencies,
                stateLocalDataSource = stateLocalDataSource,
                logger = sdkLogger,
                json = json,
                httpClient = httpClient,
            )

            val remoteDeviceRegistrationDataSource = componentFactory.createRemoteDeviceRegistrationDataSource(
                config = config,
                dependencies = dependencies,
                logger = sdkLogger,
                json = json,
                httpClient = httpClient,
            )
            val remoteHeartbeatDataSource = componentFactory.createRemoteHeartbeatDataSource(
                config = config,
                json = json,
                httpClient = httpClient,
            )

            // This coordinator is shared by the liveness probe, the log repository, the control
            // API, the device-context API and the heartbeat service.
            val deviceRegistrationCoordinator = componentFactory.createDeviceRegistrationCoordinator(
                config = config,
                dependencies = dependencies,
                stateLocalDataSource = stateLocalDataSource,
                remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            )
            val deviceLivenessProbe = componentFactory.createDeviceLivenessProbe(
                config = config,
                dependencies = dependencies,
                logger = sdkLogger,
                registrationCoordinator = deviceRegistrationCoordinator,
                remoteHeartbeatDataSource = remoteHeartbeatDataSource,
            )

            val logRepository = componentFactory.createLogRepository(
                config = config,
                dependencies = dependencies,
                localLogDataSource = localLogDataSource,
                stateLocalDataSource = stateLocalDataSource,
                remoteLogDataSource = remoteLogDataSource,
                remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
                deviceRegistrationCoordinator = deviceRegistrationCoordinator,
                deviceLivenessProbe = deviceLivenessProbe,
                logger = sdkLogger,
            )

            // Flush control is shared between AlmeTro (host trigger) and scheduler (internal trigger).
            // It is assigned after instantiation to avoid a constructor-time circular dependency.
            var lateControlApi: AlmeTroControlApi? = null
            // The lambda reads lateControlApi each time it runs, so a call made before it is
            // assigned is a no-op through the safe call rather than a crash; the factory may
            // return no scheduler.
            val batchedByTimeFlushScheduler = componentFactory.createScheduler(config) { lateControlApi?.flush() }
            // May be null; both start and shutdown skip it in that case.
            val heartbeatService = componentFactory.createHeartbeatService(
                config = config,
                dependencies = dependencies,
                logger = sdkLogger,
                registrationCoordinator = deviceRegistrationCoordinator,
                remoteHeartbeatDataSource = remoteHeartbeatDataSource,
            )

            val loggingApi = componentFactory.createLoggingApi(config, dependencies, sdkLogger, processState, logRepository)
            val controlApi = componentFactory.createControlApi(
                config = config,
                dependencies = dependencies,
                logger = sdkLogger,
                processState = processState,
                logRepository = logRepository,
                deviceRegistrationCoordinator = deviceRegistrationCoordinator,
                remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
                scheduler = batchedByTimeFlushScheduler,
            )
            // Built directly rather than through the factory, so a custom factory cannot replace
            // this component.
            val deviceContextApi = AlmeTroDeviceContextApiImpl(
                clock = dependencies.clock,
                hooks = dependencies.hooks,
                sdkLogger = sdkLogger,
                deviceRegistrationCoordinator = deviceRegistrationCoordinator,
                remoteDeviceRegistrationDataSource = remoteDeviceRegistrationDataSource,
            )

            // The assignment has to happen before the scheduler starts, so that any flush it
            // triggers after starting reaches the control API.
            lateControlApi = controlApi
            // Background work begins only after all APIs are built and the late reference is
            // filled.
            batchedByTimeFlushScheduler?.start()
            heartbeatService?.start()

            return AlmeTroImpl(
                config = config,
                loggingApi = loggingApi,
                controlApi = controlApi,
                deviceContextApi = deviceContextApi,
                heartbeatService = heartbeatService,
            )
        }
    }
}
