/*
 * Creates the SDK's HTTPS network service and later hands it the core component's exception
 * handler, logger, telemetry service, mutex and clock.
 */
package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.internal.time.Clock
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * Builds the SDK's own [NetworkService] and hands it what the core component holds.
 */
object NetworkServiceProvider {
    /**
     * Always returns a new HttpsNetworkService built with gson and the IO context, even though the
     * return type is nullable.
     */
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService? = HttpsNetworkService(gson, ioCoroutineContext)

    /**
     * A network service supplied by the client keeps its own dependencies; only the SDK's own one
     * takes these.
     */
    fun inject(
        networkService: NetworkService,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logcatLogger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        (networkService as? HttpsNetworkService)?.let {
            // The safe cast leaves any other implementation untouched, with no error. For the
            // SDK's own service this must run before its first post, since these fields are
            // lateinit.
            it.liUncaughtExceptionHandler = liUncaughtExceptionHandler
            it.logger = logcatLogger
            it.telemetryService = telemetryService
            it.mutex = mutex
            it.clock = clock
        }
    }
}
