/*
 * Declares how each SDK component is built, one method per component, so a caller can assemble the
 * whole graph in one place. The parameter types fix the build order. The database comes first and
 * feeds the local data sources, and the Json feeds the HttpClient; both then feed the remote data
 * sources. The registration coordinator needs the state store and the registration source. The
 * liveness probe and heartbeat service need the coordinator, the repository needs nearly
 * everything, and the two public APIs come last. A null database and a null scheduler are valid
 * inputs to the methods that take them.
 */
package io.almetro.internal

import io.ktor.client.HttpClient
import io.almetro.api.AlmeTroControlApi
import io.almetro.api.AlmeTroLoggingApi
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.LogRepository
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.datasource.remote.RemoteLogDataSource
import io.almetro.internal.heartbeat.HeartbeatService
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.persistence.AlmeTroRoomDatabase
import io.almetro.internal.registration.DeviceLivenessProbe
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.state.ProcessState
import io.almetro.internal.sync.BatchedByTimeFlushScheduler

import kotlinx.serialization.json.Json

internal interface AlmeTroComponentFactory {

    /**
     * A null result is allowed. Both local data source methods accept the nullable database, so
     * they can pick a store that works without one.
     */
    fun createDatabase(
        dependencies: AlmeTroDependencies,
    ): AlmeTroRoomDatabase?

    fun createLocalLogDataSource(
        database: AlmeTroRoomDatabase?,
        dependencies: AlmeTroDependencies,
    ): LocalLogDataSource

    /**
     * Takes no dependencies, so the choice of state store rests on the database alone.
     */
    fun createStateLocalDataSource(
        database: AlmeTroRoomDatabase?,
    ): StateLocalDataSource

    /**
     * The returned Json is meant to be passed to createHttpClient and to the remote data source
     * methods, so requests and responses share one serializer configuration.
     */
    fun createJson(): Json

    fun createHttpClient(
        config: AlmeTroConfig,
        logger: InternalSdkLogger,
        json: Json,
    ): HttpClient

    /**
     * Needs the state store as well as the HTTP client, so createStateLocalDataSource must run
     * before this.
     */
    fun createRemoteLogDataSource(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        stateLocalDataSource: StateLocalDataSource,
        logger: InternalSdkLogger,
        json: Json,
        httpClient: HttpClient,
    ): RemoteLogDataSource

    fun createRemoteDeviceRegistrationDataSource(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        json: Json,
        httpClient: HttpClient,
    ): RemoteDeviceRegistrationDataSource

    fun createRemoteHeartbeatDataSource(
        config: AlmeTroConfig,
        json: Json,
        httpClient: HttpClient,
    ): RemoteHeartbeatDataSource

    /**
     * Must be built before the liveness probe, heartbeat service, repository and control API,
     * because each of them takes the coordinator.
     */
    fun createDeviceRegistrationCoordinator(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        stateLocalDataSource: StateLocalDataSource,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    ): DeviceRegistrationCoordinator

    fun createDeviceLivenessProbe(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        registrationCoordinator: DeviceRegistrationCoordinator,
        remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    ): DeviceLivenessProbe

    /**
     * Takes the outputs of almost every earlier method; only the scheduler, the heartbeat service
     * and the two APIs can be built after it.
     */
    fun createLogRepository(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        localLogDataSource: LocalLogDataSource,
        stateLocalDataSource: StateLocalDataSource,
        remoteLogDataSource: RemoteLogDataSource,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
        deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
        deviceLivenessProbe: DeviceLivenessProbe,
        logger: InternalSdkLogger,
    ): LogRepository

    /**
     * onFlushRequested is the callback handed to the scheduler. A null result means there is no
     * timed flushing, and createControlApi accepts that null.
     */
    fun createScheduler(
        config: AlmeTroConfig,
        onFlushRequested: () -> Unit,
    ): BatchedByTimeFlushScheduler?

    fun createHeartbeatService(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        registrationCoordinator: DeviceRegistrationCoordinator,
        remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    ): HeartbeatService?

    fun createLoggingApi(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        processState: ProcessState,
        logRepository: LogRepository,
    ): AlmeTroLoggingApi

    /**
     * Receives the possibly null scheduler from createScheduler, together with the repository and
     * the registration pieces.
     */
    fun createControlApi(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies,
        logger: InternalSdkLogger,
        processState: ProcessState,
        logRepository: LogRepository,
        deviceRegistrationCoordinator: DeviceRegistrationCoordinator,
        remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
        scheduler: BatchedByTimeFlushScheduler?,
    ): AlmeTroControlApi
}
