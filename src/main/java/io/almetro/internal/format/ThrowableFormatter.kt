package io.almetro.internal.format

import io.almetro.config.ThrowableHandlingMode

/**
 * Internal throwable formatter.
 *
 * Combines a message with throwable details according to the configured
 * throwable handling mode.
 */
internal object ThrowableFormatter {
    /**
     * Appends throwable details to [message] according to [mode].
     *
     * If no throwable is present, [message] is returned unchanged.
     * If the original message is blank, only the formatted throwable text is used.
     */
    fun appendThrowable(
        message: String,
        throwable: Throwable?,
        mode: ThrowableHandlingMode,
    ): String {
        if (throwable == null) return message

        val throwableText =
            when (mode) {
                ThrowableHandlingMode.EXCEPTION_ONLY -> buildExceptionOnlyText(throwable)
                ThrowableHandlingMode.FULL_STACKTRACE -> throwable.stackTraceToString()
            }

        // A blank message would otherwise leave a leading empty line before the throwable text.
        return if (message.isBlank()) {
            throwableText
        } else {
            "$message\n$throwableText"
        }
    }

    /**
     * Builds compact exception-only text, for example:
     * `IllegalStateException: auth failed`
     */
    private fun buildExceptionOnlyText(throwable: Throwable): String {
        // simpleName is null for anonymous classes, so those fall back to the literal type name
        // "Throwable".
        val type = throwable::class.simpleName ?: "Throwable"
        val message = throwable.message
        // A null or blank throwable message yields just the type, avoiding a dangling "Type: "
        // suffix.
        return if (message.isNullOrBlank()) type else "$type: $message"
    }
}
