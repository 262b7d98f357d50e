/*
 * Turns technical, business and crash log calls into records and hands them to a LogAppendActor
 * built from the repository, queue size, logger, hooks and scope. Each call resolves the process
 * id through ProcessState, formats the message with any throwable, snapshots provider metadata and
 * reads the clock before building records. Every record passes through LogRecordSizeLimiter.
 * Technical and business calls enqueue one record without suspending, while a crash call suspends
 * until the actor accepts its whole batch. Any Throwable raised while building or appending is
 * caught and passed to ErrorHandler under the operation's name, and shutdown is forwarded to the
 * same actor.
 */
package io.almetro.internal.logging

import io.almetro.api.AlmeTroLoggingApi
import io.almetro.config.AlmeTroConfig
import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.LogRepository
import io.almetro.domain.LogSeverity
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.format.ThrowableFormatter
import io.almetro.internal.state.ProcessState
import io.almetro.internal.util.ErrorHandler
import io.almetro.internal.util.LogRecordSizeLimiter
import io.almetro.runtime.Clock
import io.almetro.runtime.MetadataProvider
import io.almetro.runtime.AlmeTroCoroutineScope
import io.almetro.runtime.AlmeTroHooks
import kotlinx.coroutines.CoroutineScope

@Suppress("TooManyFunctions")
internal class AlmeTroLoggingApiImpl(
    private val config: AlmeTroConfig,
    private val clock: Clock,
    private val logger: InternalSdkLogger,
    private val hooks: AlmeTroHooks?,
    private val processState: ProcessState,
    private val logRepository: LogRepository,
    private val metadataProvider: MetadataProvider? = null,
    private val coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
) : AlmeTroLoggingApi, ShutdownableLoggingApi {

    /**
     * Shares the injected logger and hooks, so failures caught below are reported through the same
     * channels the actor uses.
     */
    private val errorHandler = ErrorHandler(logger, hooks)
    /**
     * Created once per instance, so every log call and shutdown go through this single actor,
     * whose queue is bounded by config.maxQueueSize.
     */
    private val appendActor: LogAppendActor = LogAppendActor(
        maxQueueSize = config.maxQueueSize,
        logRepository = logRepository,
        logger = logger,
        hooks = hooks,
        coroutineScope = coroutineScope,
    )

    @Suppress("TooGenericExceptionCaught")
    override fun logTechnical(
        severity: LogSeverity,
        message: String,
        throwable: Throwable?,
        tag: String?,
        processId: String?,
    ) {
        // Process-id resolution, formatting, the metadata read, the clock read and the append all
        // sit inside this try, so a failure in any of them ends at the catch below.
        try {
            // Kotlin evaluates these arguments in the order written, so the timestamp is read
            // after the body is formatted and the metadata is taken.
            val record = createTechnicalRecord(
                severity = severity,
                resolvedProcessId = processState.resolveProcessId(processId),
                tag = tag,
                body = createBody(message, throwable),
                metadata = currentMetadataSnapshot(),
                clientCreateDateTimeUtcMillis = clock.currentTimeMillis(),
            )
            // Non-suspending overload: the record and its debug text go to the actor, and this
            // method returns without waiting on the repository.
            appendLogRecord(
                record = record,
                debugMessage = "Technical log recorded: severity=$severity, tag=$tag",
            )
        } catch (throwable: Throwable) {
            errorHandler.handle("logTechnical", throwable)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun logBusiness(
        eventLogTypeName: String,
        message: String,
        throwable: Throwable?,
        tag: String?,
        processId: String?,
    ) {
        try {
            val record = createBusinessRecord(
                eventLogTypeName = eventLogTypeName,
                resolvedProcessId = processState.resolveProcessId(processId),
                tag = tag,
                body = createBody(message, throwable),
                metadata = currentMetadataSnapshot(),
                clientCreateDateTimeUtcMillis = clock.currentTimeMillis(),
            )
            appendLogRecord(
                record = record,
                debugMessage = "Business log recorded: type=$eventLogTypeName, tag=$tag",
            )
        } catch (throwable: Throwable) {
            errorHandler.handle("logBusiness", throwable)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun logCrashRecord(
        throwable: Throwable?,
        eventLogTypeName: String?,
        message: String,
        tag: String?,
        processId: String?,
    ) {
        try {
            // Computed once and shared, so the technical and business records of one crash carry
            // the same process id, body, metadata and timestamp.
            val resolvedProcessId = processState.resolveProcessId(processId)
            val metadata = currentMetadataSnapshot()
            val body = createBody(message, throwable)
            val clientCreateDateTimeUtcMillis = clock.currentTimeMillis()
            // The technical record is always written; a business record is added only for a named event type.
            val logRecords = mutableListOf<Pair<AlmeTroLogRecord, String>>(
                createTechnicalRecord(
                    severity = LogSeverity.ERROR,
                    resolvedProcessId = resolvedProcessId,
                    tag = tag,
                    body = body,
                    metadata = metadata,
                    clientCreateDateTimeUtcMillis = clientCreateDateTimeUtcMillis,
                ) to "Crash technical log recorded: tag=$tag",
            )
            // Null, empty or whitespace-only names such as "  " skip the business record; past
            // this check the name is smart-cast to a non-null String.
            if (!eventLogTypeName.isNullOrBlank()) {
                logRecords += createBusinessRecord(
                    eventLogTypeName = eventLogTypeName,
                    resolvedProcessId = resolvedProcessId,
                    tag = tag,
                    body = body,
                    metadata = metadata,
                    clientCreateDateTimeUtcMillis = clientCreateDateTimeUtcMillis,
                ) to "Crash business log recorded: type=$eventLogTypeName, tag=$tag"
            }
            // Suspends on appendAndAwait with the list in order, technical first, then the
            // optional business record.
            appendLogRecord(logRecords)
        } catch (throwable: Throwable) {
            errorHandler.handle(operation = "logCrashRecord", throwable = throwable)
        }
    }

    override suspend fun shutdown() {
        appendActor.shutdown()
    }

    /**
     * Delegates to ThrowableFormatter, which uses config.throwableHandlingMode to decide how the
     * throwable is combined with the message.
     */
    private fun createBody(message: String, throwable: Throwable?): String {
        return ThrowableFormatter.appendThrowable(
            message = message,
            throwable = throwable,
            mode = config.throwableHandlingMode,
        )
    }

    /**
     * Truncates the body and sanitizes the metadata here, so every technical record this class
     * builds is size-limited.
     */
    private fun createTechnicalRecord(
        severity: LogSeverity,
        resolvedProcessId: String?,
        tag: String?,
        body: String,
        metadata: Map<String, String>,
        clientCreateDateTimeUtcMillis: Long,
    ): TechnicalLogRecord {
        return TechnicalLogRecord(
            processId = resolvedProcessId,
            clientCreateDateTimeUtcMillis = clientCreateDateTimeUtcMillis,
            tag = tag,
            body = LogRecordSizeLimiter.truncateBody(body),
            severity = severity,
            metadata = LogRecordSizeLimiter.sanitizeMetadata(metadata),
        )
    }

    /**
     * Applies the same body and metadata limits as createTechnicalRecord, with the event type name
     * added.
     */
    private fun createBusinessRecord(
        eventLogTypeName: String,
        resolvedProcessId: String?,
        tag: String?,
        body: String,
        metadata: Map<String, String>,
        clientCreateDateTimeUtcMillis: Long,
    ): BusinessLogRecord {
        return BusinessLogRecord(
            eventLogTypeName = eventLogTypeName,
            processId = resolvedProcessId,
            clientCreateDateTimeUtcMillis = clientCreateDateTimeUtcMillis,
            tag = tag,
            body = LogRecordSizeLimiter.truncateBody(body),
            metadata = LogRecordSizeLimiter.sanitizeMetadata(metadata),
        )
    }

    @Suppress("TooGenericExceptionCaught")
    private fun currentMetadataSnapshot(): Map<String, String> {
        // With no provider, or when provideLogMetadata throws, the result falls back to an empty
        // map; a failure is logged only at DEBUG and without its throwable.
        val metadata = metadataProvider?.let { provider ->
            runCatching { provider.provideLogMetadata() }
                .onFailure {
                    logger.log(AlmeTroLogLevel.DEBUG, "Log metadata provider failed")
                }
                .getOrNull()
        }.orEmpty()
        // toMap copies the entries into a new map, so later changes to the provider's map don't
        // alter this snapshot.
        return metadata.toMap()
    }

    private fun appendLogRecord(
        record: AlmeTroLogRecord,
        debugMessage: String,
    ) {
        appendActor.append(record = record, debugMessage = debugMessage)
    }

    /**
     * Suspending overload used only by logCrashRecord, so a crash batch is handed over as one
     * call.
     */
    private suspend fun appendLogRecord(records: List<Pair<AlmeTroLogRecord, String>>) {
        appendActor.appendAndAwait(records)
    }
}
