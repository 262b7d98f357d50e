/*
 * Registers this device with the remote service and records the outcome in local app state,
 * running every registration step behind one mutex. Both public entry points run the locked check,
 * which reuses stored state when it is already marked registered and registers otherwise.
 * withRegisteredDevice runs the caller's block outside the lock and, on a device-not-found error,
 * registers again and retries the block once. A generation counter lets concurrent callers that
 * hit that error share one re-registration.
 */
package io.almetro.internal.registration

import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AppState
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.device.DeviceContextSnapshot
import io.almetro.internal.network.RemoteErrors
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.util.ConfigExtension.toIdentity
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceRegistrationCoordinator(
    private val config: AlmeTroConfig,
    private val stateLocalDataSource: StateLocalDataSource,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    private val deviceContextProviderSnapshotter: DeviceContextProviderSnapshotter? = null,
) {

    private val registrationMutex = Mutex()
    /**
     * Incremented only after a registration fully succeeds, and read or written only while
     * registrationMutex is held.
     */
    private var registrationGeneration: Long = 0

    suspend fun ensureRegistered(): AppState {
        return registrationMutex.withLock {
            ensureRegisteredLocked().state
        }
    }

    /**
     * The block runs without the lock. Example: two callers capture generation 3 and both fail;
     * the first re-registers, moving it to 4, and the second sees 4 ≠ 3 and reuses the stored
     * state.
     */
    suspend fun <T> withRegisteredDevice(block: suspend (AppState) -> T): T {
        val registration = registrationMutex.withLock {
            ensureRegisteredLocked()
        }

        return try {
            block(registration.state)
        } catch (throwable: Throwable) {
            // Any other failure, including one from the retried block, reaches the caller
            // unchanged.
            if (!RemoteErrors.isDeviceNotFound(throwable)) throw throwable

            val refreshedState = reRegister(observedGeneration = registration.generation)
            block(refreshedState)
        }
    }

    private suspend fun reRegister(observedGeneration: Long): AppState {
        return registrationMutex.withLock {
            // Another caller already registered again since the failure was observed.
            if (registrationGeneration != observedGeneration) {
                stateLocalDataSource.getAppState()
            } else {
                register(stateLocalDataSource.getAppState())
            }
        }
    }

    private suspend fun ensureRegisteredLocked(): Registration {
        val existingState = stateLocalDataSource.getAppState()
        val state = if (existingState.isAlreadyRegistered) {
            existingState
        } else {
            register(existingState)
        }
        return Registration(state = state, generation = registrationGeneration)
    }

    private suspend fun register(appState: AppState): AppState {
        // An existing id is kept, so re-registration reuses the same device id.
        val clientId = appState.clientId.ifBlank { idGenerator.generate() }
        val identity = config.toIdentity(clientId)
        // Without a snapshotter, the request carries a default empty snapshot.
        val deviceContext = deviceContextProviderSnapshotter?.snapshot() ?: DeviceContextSnapshot()

        val pendingRegistrationState = appState.copy(
            isAlreadyRegistered = false,
            clientId = clientId,
        )
        // Persisting before the remote call keeps a newly generated id if the call throws, so the
        // next attempt sends the same id.
        stateLocalDataSource.setAppState(pendingRegistrationState)
        remoteDeviceRegistrationDataSource.deviceRegistration(
            DeviceRegistrationRequestDto(
                requestTime = clock.now(),
                deviceId = clientId,
                name = identity.deviceName,
                geolocation = deviceContext.geolocation,
                metadata = deviceContext.metadata,
            ),
        )

        // Reached only if the remote call returned without throwing; on failure the generation
        // stays unchanged.
        val registeredState = pendingRegistrationState.copy(isAlreadyRegistered = true)
        stateLocalDataSource.setAppState(registeredState)
        registrationGeneration++
        return registeredState
    }

    private data class Registration(
        val state: AppState,
        val generation: Long,
    )
}
