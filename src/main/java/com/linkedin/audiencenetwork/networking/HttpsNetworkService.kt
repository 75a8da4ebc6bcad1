/*
 * Posts JSON bodies over HttpURLConnection on the IO context and returns the parsed object for 2xx
 * responses, null otherwise. It is built without its collaborators: NetworkServiceProvider.inject
 * must set the lateinit fields before the first post, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.linkedin.audiencenetwork.networking

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.internal.time.Clock
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The SDK's own [NetworkService]: HTTPS requests to [Routes.LINKEDIN_HOST], read as each request is
 * built, one at a time under the core's mutex. A failed request is reported, except a failed
 * telemetry request, which is only logged so that it causes no further telemetry request.
 */
internal class HttpsNetworkService(
    private val gson: Gson,
    private val ioCoroutineContext: CoroutineContext
) : NetworkService {
    internal lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    internal lateinit var logger: Logger
    internal lateinit var telemetryService: TelemetryService
    internal lateinit var mutex: Mutex
    internal lateinit var clock: Clock

    @Volatile
    private var isShutdown = false

    override fun initialize(complete: (Boolean) -> Unit) {
        // Clearing the flag lets a shut-down instance serve requests again after a new initialize.
        isShutdown = false
        complete(true)
    }

    override suspend fun shutdown() {
        isShutdown = true
    }

    override suspend fun post(path: String, body: Any, headers: Map<String, String>): JsonObject? {
        // After shutdown, no connection is opened and callers get null, as for a failed request.
        if (isShutdown) return null
        val isTelemetry = path == Routes.LAN_SDK_TELEMETRY_EVENTS_PATH
        return withContext(ioCoroutineContext) {
            // sendNonFatal only launches a coroutine, and the exception handler reports through
            // it, so reporting while this lock is held does not deadlock. The launched post waits
            // for the lock.
            mutex.withLock {
                val started = clock.now()
                try {
                    // The host is read on every call, so a change to Routes.LINKEDIN_HOST applies
                    // from the next request.
                    val connection = URL("${Routes.HTTPS_SCHEME}://${Routes.LINKEDIN_HOST}$path")
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty(Routes.REQUEST_CONTENT_TYPE_KEY, Routes.APPLICATION_JSON_CONTENT_TYPE)
                    connection.setRequestProperty(Routes.RESPONSE_CONTENT_TYPE_KEY, Routes.APPLICATION_JSON_CONTENT_TYPE)
                    connection.setRequestProperty(Routes.RESTLI_PROTOCOL_VERSION_KEY, Routes.RESTLI_PROTOCOL_VERSION_VALUE)
                    // Caller headers are set last, and setRequestProperty replaces an earlier
                    // value, so a caller header overrides a fixed one with the same key.
                    headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                    connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                    // Reading responseCode sends the request and waits for the status.
                    val responseCode = connection.responseCode
                    logger.debug("NetworkService", {
                        "POST $path: $responseCode in ${clock.now().getAbsoluteDifferenceInMillis(started)} ms"
                    })
                    if (responseCode in 200..299) {
                        connection.inputStream.bufferedReader().use { gson.fromJson(it, JsonObject::class.java) }
                    } else {
                        if (!isTelemetry) {
                            telemetryService.sendNonFatal("NetworkService", "POST $path failed: $responseCode", null)
                        }
                        null
                    }
                } catch (e: Exception) {
                    if (isTelemetry) {
                        logger.error("NetworkService", { "POST $path failed" }, e)
                    } else {
                        // With graceful crash handling off, this rethrows e, so post throws
                        // instead of returning null.
                        liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("NetworkService", { "POST $path failed" }, e)
                    }
                    null
                }
            }
        }
    }
}
