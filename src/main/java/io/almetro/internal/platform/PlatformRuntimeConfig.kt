/*
 * Holds mutable platform hooks: an optional Android context and a crash-handler installer taking
 * AlmeTro.
 */
package io.almetro.internal.platform

import io.almetro.api.AlmeTro

public class PlatformRuntimeConfig {
    public var androidContext: Any? = null
    public var crashHandlerInstaller: ((AlmeTro) -> Unit)? = null
}
