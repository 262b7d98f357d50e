package io.almetro.runtime

import java.util.UUID

/**
 * Makes the ids of queued records and of the device.
 */
fun interface IdGenerator {
    fun generate(): String
}

/**
 * Random UUIDs, which [io.almetro.api.AlmeTroSdk.initialize] uses by default.
 */
object UuidIdGenerator : IdGenerator {
    /**
     * Random version 4 UUIDs, 36 characters in string form.
     */
    override fun generate(): String = UUID.randomUUID().toString()
}
