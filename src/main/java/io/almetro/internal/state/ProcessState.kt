package io.almetro.internal.state

/**
 * Holder for the active process id.
 *
 * A per-call process id always takes precedence over the global id set here;
 * the global id is applied only when no per-call id is given.
 */
class ProcessState {
    /**
     * Stored without synchronization, so no ordering is guaranteed between callers on different
     * threads.
     */
    private var globalProcessId: String? = null

    /**
     * Sets the global process id applied to logs that have no per-call process id.
     *
     * @param processId Identifier of the active process; `null` clears it.
     */
    fun setGlobalProcessId(processId: String?) {
        // Passing null here has the same effect as clearGlobalProcessId.
        globalProcessId = processId
    }

    /**
     * Clears the global process id so logs are not automatically assigned to a process.
     */
    fun clearGlobalProcessId() {
        // Per-call ids passed to resolveProcessId still apply after this.
        globalProcessId = null
    }

    /**
     * Returns the effective process id for log enqueue.
     *
     * Precedence:
     * 1. [localProcessId] — explicit per-call id.
     * 2. The global id set via [setGlobalProcessId].
     * 3. `null` — log is not associated with a process.
     *
     * @param localProcessId Optional per-call process id.
     * @return The id to apply to the queued log, or `null`.
     */
    fun resolveProcessId(localProcessId: String?): String? = localProcessId ?: globalProcessId
}
