package io.almetro.internal.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64

/**
 * Makes the X-Signature header value: the Base64 HMAC-SHA384 of exactly the bytes sent.
 */
internal class HmacSha384RequestSigner(
    private val secretKey: ByteArray,
) {
    /**
     * The 48 digest bytes encode to 64 Base64 characters.
     */
    fun sign(bytes: ByteArray): String {
        // A new Mac per call, since a Mac holds state and is not thread-safe.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secretKey, ALGORITHM))
        return Base64.encode(mac.doFinal(bytes))
    }

    private companion object {
        const val ALGORITHM = "HmacSHA384"
    }
}
