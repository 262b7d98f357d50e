package io.almetro.internal

import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import io.almetro.runtime.MetadataProvider
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.AlmeTroLogger

/**
 * Dependencies for [AlmeTroImpl].
 */
public data class AlmeTroDependencies(
    val clock: Clock,
    val logger: AlmeTroLogger?,
    val hooks: AlmeTroHooks?,
    val idGenerator: IdGenerator,
    val localLogDataSource: LocalLogDataSource?,
    val stateLocalDataSource: StateLocalDataSource?,
    val platformRuntimeConfig: PlatformRuntimeConfig,
    val metadataProvider: MetadataProvider? = null,
)
