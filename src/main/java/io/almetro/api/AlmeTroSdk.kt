package io.almetro.api

import io.almetro.config.AlmeTroConfig
import io.almetro.internal.AlmeTroDependencies
import io.almetro.internal.AlmeTroImpl
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.runtime.SystemClock
import io.almetro.runtime.UuidIdGenerator

/**
 * The host's entry point: builds the SDK once with [initialize] and hands it out with
 * [getInstance].
 */
object AlmeTroSdk {
    /**
     * Volatile so that getInstance on any thread sees the instance the last initialize stored.
     */
    @Volatile
    private var instance: AlmeTro? = null

    /**
     * Builds and keeps the SDK instance, then runs the platform's crash handler installer on it
     * when one is set.
     */
    fun initialize(
        config: AlmeTroConfig,
        dependencies: AlmeTroDependencies = AlmeTroDependencies(
            clock = SystemClock,
            logger = null,
            hooks = null,
            idGenerator = UuidIdGenerator,
            localLogDataSource = null,
            stateLocalDataSource = null,
            platformRuntimeConfig = PlatformRuntimeConfig(),
        ),
    ): AlmeTro {
        val almeTro = AlmeTroImpl.create(config = config, dependencies = dependencies)
        // The installer runs before the instance is stored, so getInstance does not yet return
        // this instance while the installer runs.
        dependencies.platformRuntimeConfig.crashHandlerInstaller?.invoke(almeTro)
        // A second initialize replaces the stored instance without shutting down the first.
        instance = almeTro
        return almeTro
    }

    /** Returns the instance built by [initialize]; fails when initialize has not run. */
    fun getInstance(): AlmeTro = checkNotNull(instance) {
        "AlmeTroSdk.initialize must be called before AlmeTroSdk.getInstance"
    }
}
