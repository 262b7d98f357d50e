package io.almetro.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the scope the SDK's background work runs in.
 */
object AlmeTroCoroutineScope {
    /** A SupervisorJob keeps one failed job from cancelling the others. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
