package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * The base interface for all the service providers. This interface acts as an entrypoint to the
 * service and holds the instance of the [Service] to enable method calls to that service.
 *
 * [isInitialized] can be used to check if the [ServiceProvider] has been initialized.
 */
interface ServiceProvider<out T : Service> {

    /**
     * Returns the instance of the [Service], or null while it is not initialized.
     */
    val service: T?

    /**
     * Returns true if the [ServiceProvider] has already been initialized, false otherwise.
     */
    fun isInitialized(): Boolean

    /**
     * Initializes the [ServiceProvider] with the client's version and API key.
     * [complete] receives the result of the initialization.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    )

    /**
     * Shuts down the service. [complete] receives the result of the shutdown.
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit)

    /**
     * Initializes the [ServiceProvider] with an optional custom network service, the coroutine
     * contexts, the logcat logging level, crash handling and a log tag prefix.
     * [complete] receives the result of the initialization.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit
    )
}
