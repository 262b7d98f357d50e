import io.almetro.api.AlmeTroSdk
import io.almetro.api.installCrashHandler
import io.almetro.config.AlmeTroClientIdentityProvider
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.DeviceGeolocationData
import io.almetro.domain.LogSeverity
import kotlinx.coroutines.runBlocking

/**
 * A host program that uses every SDK job once against the relay stand-in. The first argument is
 * the relay's base URL; the app id and secret are the ones the README starts the relay with.
 */
fun main(args: Array<String>) = runBlocking {
    // These must be the app id and secret the relay was started with.
    val identity = object : AlmeTroClientIdentityProvider {
        override val appId = "demo-app"
        override val deviceName = "example-desktop"
        override val secretKey = "c2DbndR1SCldsX7vn1MagLntNDLiuZ5vXCHj"
    }
    val almeTro = AlmeTroSdk.initialize(
        config = AlmeTroConfig(
            clientIdentityProvider = identity,
            applicationVersion = "1.0.0",
            baseUrl = args.firstOrNull() ?: "http://127.0.0.1:8787/device-gateway/",
        ),
    )
    println("initialize -> ${almeTro.config.baseUrl}")
    // Installs the crash handler that the worker-thread crash below exercises.
    println("installCrashHandler -> ${almeTro.installCrashHandler()}")
    println("setGlobalProcessId -> ${almeTro.setGlobalProcessId("checkout-42")}")
    println("logTechnical -> ${almeTro.logTechnical(severity = LogSeverity.ERROR, message = "Payment failed", throwable = IllegalStateException("card declined"), tag = "payments")}")
    println("logBusiness -> ${almeTro.logBusiness(eventLogTypeName = "ORDER_PLACED", message = "Order 42 placed", tag = "orders")}")
    println("updateDeviceMetadata -> ${almeTro.updateDeviceMetadata(mapOf("os" to System.getProperty("os.name")))}")
    println("updateDeviceGeolocation -> ${almeTro.updateDeviceGeolocation(DeviceGeolocationData(latitude = 41.01, longitude = 28.97, accuracyMeters = 12.0))}")
    println("renameDevice -> ${almeTro.renameDevice("example-desktop-renamed")}")
    // Waits for delivery to end, so the queue size printed next reflects it.
    println("flushBlocking -> ${almeTro.flushBlocking()}")
    println("getQueueSize -> ${almeTro.getQueueSize()}")
    println("exportData -> ${almeTro.exportData()}")
    // The crash handler records and uploads this before the previous handler prints it.
    val crashing = Thread { error("Example crash on a worker thread") }
    // Joined before the next print. The uncaught handler runs on the dying thread, so it has
    // finished before the queue size is read.
    crashing.start()
    crashing.join()
    println("getQueueSize after crash -> ${almeTro.getQueueSize()}")
    println("shutdown -> ${almeTro.shutdown()}")
}
