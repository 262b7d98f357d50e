// A stand-in for the remote relay the SDK delivers to, written for this project's tests and
// example. It is not the real server: it serves one app, keeps everything in memory and checks
// only what the SDK's senders depend on.
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val PREFIX = "/device-gateway/"
private const val HMAC_ALGORITHM = "HmacSHA384"

/** Where a device reported itself; accuracy is optional, as in the SDK's request. */
data class Geolocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
)

/** A device as the relay last stored it. */
data class Device(
    val deviceId: String,
    val name: String,
    val geolocation: Geolocation?,
    val metadata: Map<String, String>,
)

/** One log entry of a batch, kept as received, with the client id from the batch's auth block. */
data class StoredLog(
    val clientId: String,
    val log: JsonObject,
)

/**
 * One request the relay answered: its path below /device-gateway/, the status it got and whether
 * its body came gzipped.
 */
data class HandledRequest(
    val path: String,
    val status: Int,
    val gzipped: Boolean,
)

/**
 * In-memory relay for the app [appId], listening on 127.0.0.1 under /device-gateway/. Every
 * request must carry that app id in X-Public-Id and, in X-Signature, the Base64 HMAC-SHA384 of its
 * body bytes as sent, keyed with the Base64-decoded [secretKeyBase64].
 *
 * The collections are public and thread-safe so that a test running it in-process can read what
 * arrived and change it, e.g. remove a device so the next request for it gets 404.
 */
class RelayServer(
    port: Int,
    private val appId: String,
    secretKeyBase64: String,
) {
    private val requestedPort = port

    // Decoded once, so a malformed secret fails here rather than on every request.
    private val secretKey = SecretKeySpec(Base64.getDecoder().decode(secretKeyBase64), HMAC_ALGORITHM)

    @Volatile
    private var server: HttpServer? = null

    /** Known devices by id. */
    val devices: MutableMap<String, Device> = ConcurrentHashMap()

    /** Stored technical logs, in arrival order. */
    val technicalLogs: MutableList<StoredLog> = CopyOnWriteArrayList()

    /** Stored business logs, in arrival order. */
    val businessLogs: MutableList<StoredLog> = CopyOnWriteArrayList()

    /** Device ids of accepted heartbeats, in order. */
    val heartbeats: MutableList<String> = CopyOnWriteArrayList()

    /** Every request answered, refused ones included, in order. */
    val requests: MutableList<HandledRequest> = CopyOnWriteArrayList()

    /** The port actually bound; only known once [start] has run. */
    val port: Int
        get() = checkNotNull(server) { "relay is not started" }.address.port

    /** Binds 127.0.0.1 on the port given (0 picks a free one) and starts serving. */
    fun start() {
        check(server == null) { "relay is already started" }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
            createContext(PREFIX) { exchange -> exchange.use(::handle) }
            start()
        }
    }

    /** Stops serving at once and frees the port. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(PREFIX)
        val handler: ((JsonObject) -> Reply)? = when ("${exchange.requestMethod} $path") {
            "PUT api/v1/client/devices/registration" -> ::register
            "PUT api/v1/client/devices/rename" -> ::rename
            "PUT api/v1/client/devices/context" -> ::updateContext
            "POST api/v1/client/systems/heartbeat" -> ::heartbeat
            "PUT api/v1/client/event-logs/technical" -> { body -> storeLogs("technical", technicalLogs, body) }
            "PUT api/v1/client/event-logs/business" -> { body -> storeLogs("business", businessLogs, body) }
            else -> null
        }
        val gzipped = exchange.requestHeaders.getFirst("Content-Encoding").equals("gzip", ignoreCase = true)
        val reply = try {
            val sent = exchange.requestBody.readBytes()
            when {
                !isAuthorized(exchange, sent) -> failure(401, "wrong public id or signature")
                handler == null -> failure(404, "no such endpoint")
                else -> handler(parse(sent, gzipped))
            }
        } catch (e: IllegalArgumentException) {
            failure(400, e.message ?: "malformed body")
        } catch (e: IOException) {
            failure(400, e.message ?: "unreadable body")
        }
        // Recorded before answering, so a test sees it as soon as the client has its response.
        requests += HandledRequest(path = path, status = reply.status, gzipped = gzipped)
        val bytes = reply.body?.encodeToByteArray()
        if (bytes != null) exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }

    private fun isAuthorized(exchange: HttpExchange, sent: ByteArray): Boolean {
        val mac = Mac.getInstance(HMAC_ALGORITHM).apply { init(secretKey) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(sent))
        return exchange.requestHeaders.getFirst("X-Public-Id") == appId &&
            exchange.requestHeaders.getFirst("X-Signature") == expected
    }

    private fun parse(sent: ByteArray, gzipped: Boolean): JsonObject {
        // The SDK signs the gzipped bytes, so they are inflated only after the signature matched.
        val bytes = if (gzipped) GZIPInputStream(sent.inputStream()).use { it.readBytes() } else sent
        return requireNotNull(Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject) {
            "body is not a JSON object"
        }
    }

    private fun register(body: JsonObject): Reply {
        val device = Device(
            deviceId = body.string("deviceId"),
            name = body.string("name"),
            geolocation = body.objectOrNull("geolocation")?.toGeolocation(),
            metadata = body.objectOrNull("metadata")?.toStringMap().orEmpty(),
        )
        devices[device.deviceId] = device
        println(
            "device registered: id=${device.deviceId}, name=${device.name}, " +
                "metadata=${device.metadata}, geolocation=${device.geolocation}",
        )
        return Reply(200)
    }

    private fun rename(body: JsonObject): Reply {
        val deviceId = body.string("deviceId")
        val name = body.string("name")
        // computeIfPresent, so a device a test removes meanwhile is not brought back.
        devices.computeIfPresent(deviceId) { _, device -> device.copy(name = name) }
            ?: return unknownDevice(deviceId)
        println("device renamed: id=$deviceId, name=$name")
        return Reply(200)
    }

    private fun updateContext(body: JsonObject): Reply {
        val deviceId = body.string("deviceId")
        val geolocation = body.objectOrNull("geolocation")?.toGeolocation()
        val metadata = body.objectOrNull("metadata")?.toStringMap()
        // A field the request leaves out (or sends as null) keeps its stored value.
        val device = devices.computeIfPresent(deviceId) { _, device ->
            device.copy(
                geolocation = geolocation ?: device.geolocation,
                metadata = metadata ?: device.metadata,
            )
        } ?: return unknownDevice(deviceId)
        println(
            "device context updated: id=$deviceId, metadata=${device.metadata}, " +
                "geolocation=${device.geolocation}",
        )
        return Reply(200)
    }

    private fun heartbeat(body: JsonObject): Reply {
        val deviceId = body.string("deviceId")
        if (deviceId !in devices) return unknownDevice(deviceId)
        heartbeats += deviceId
        println("heartbeat: device $deviceId")
        // The SDK decodes this body as a kotlin.time.Instant, i.e. a JSON string in ISO-8601.
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        return Reply(200, JsonPrimitive(now.toString()).toString())
    }

    private fun storeLogs(kind: String, store: MutableList<StoredLog>, body: JsonObject): Reply {
        val auth = requireNotNull(body.objectOrNull("auth")) { "\"auth\" is missing" }
        val clientId = auth.string("clientId")
        val logs = requireNotNull(body["logs"] as? JsonArray) { "\"logs\" must be an array" }
            .map { requireNotNull(it as? JsonObject) { "each log must be an object" } }
        if (clientId !in devices) return unknownDevice(clientId)
        store += logs.map { StoredLog(clientId = clientId, log = it) }
        println("${logs.size} $kind logs stored for $clientId")
        for (log in logs) {
            val level = log.text("severity") ?: log.text("eventLogTypeName")
            val tag = log.text("tag")
            println("  $level tag=$tag processId=${log.text("processId")} body=${log.text("body")}")
        }
        return Reply(200)
    }

    // The SDK reads 404 as "device not found" and registers again.
    private fun unknownDevice(deviceId: String) = failure(404, "unknown device $deviceId")

    private fun failure(status: Int, message: String) =
        Reply(status, JsonObject(mapOf("error" to JsonPrimitive(message))).toString())

    private class Reply(val status: Int, val body: String? = null)
}

private fun JsonObject.string(key: String): String {
    val value = this[key] as? JsonPrimitive
    return requireNotNull(value?.takeIf { it.isString }?.content) { "\"$key\" must be a string" }
}

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.objectOrNull(key: String): JsonObject? = when (val value = this[key]) {
    null, JsonNull -> null
    is JsonObject -> value
    else -> throw IllegalArgumentException("\"$key\" must be an object")
}

private fun JsonObject.number(key: String): Double =
    requireNotNull(this[key]) { "\"$key\" is missing" }.jsonPrimitive.double

private fun JsonObject.toGeolocation() = Geolocation(
    latitude = number("latitude"),
    longitude = number("longitude"),
    accuracyMeters = (this["accuracyMeters"] as? JsonPrimitive)?.doubleOrNull,
)

private fun JsonObject.toStringMap(): Map<String, String> =
    mapValues { (_, value) -> value.jsonPrimitive.content }

/** Runs the relay from the command line with the arguments `port appId secretBase64`. */
fun main(args: Array<String>) {
    if (args.size != 3) {
        System.err.println("usage: relay.RelayServerKt <port> <appId> <secretBase64>")
        exitProcess(2)
    }
    val relay = RelayServer(port = args[0].toInt(), appId = args[1], secretKeyBase64 = args[2])
    relay.start()
    // The dispatcher thread is not a daemon, so the process keeps serving after main returns.
    println("relay listening on http://127.0.0.1:${relay.port}$PREFIX")
}
