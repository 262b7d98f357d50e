package io.almetro.api

import io.almetro.config.AlmeTroConfig

/**
 * One SDK instance, as [AlmeTroSdk.initialize] returns it: logging, control and device context
 * calls together with the configuration it was started with.
 */
interface AlmeTro : AlmeTroLoggingApi, AlmeTroControlApi, AlmeTroDeviceContextApi {
    /**
     * Lets the host read back its settings, as the example does with baseUrl.
     */
    val config: AlmeTroConfig
}
