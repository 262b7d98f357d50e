@file:JvmName("AppStateEntityKt")

package io.almetro.internal.persistence

// Primary key of the single app_state row.
internal const val APP_STATE_SINGLETON_ID =
    1
