/*
 * Turns a non-fatal report into an event map and posts it to the telemetry route in a fresh
 * coroutine on the default context, so the caller never waits for the request. After shutdown,
 * reports are dropped; posts already launched are not cancelled.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.internal.time.Clock
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext

/**
 * Sends the SDK's telemetry events to the server, each in its own request that is not awaited.
 */
@Singleton
class TelemetryService @Inject constructor(
    private val networkService: NetworkService,
    private val clock: Clock,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) {
    @Volatile
    private var isShutdown = false

    fun sendNonFatal(tag: String, message: String?, throwable: Throwable?) {
        if (isShutdown) return
        val event = mapOf(
            "type" to "NON_FATAL",
            "tag" to tag,
            "message" to message,
            "exception" to throwable?.toString(),
            "timestampInMillis" to clock.now().timestampInMillis
        )
        CoroutineScope(defaultCoroutineContext).launch {
            networkService.post(Routes.LAN_SDK_TELEMETRY_EVENTS_PATH, mapOf(Routes.EVENTS_KEY to listOf(event)))
        }
    }

    fun shutdown() {
        isShutdown = true
    }
}
