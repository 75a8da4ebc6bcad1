package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Utility class to initialize services for usages other than regular usage. For regular usage,
 * clients can use their service provider class.
 */
object ServiceProviderUtils {
    /**
     * Makes sure the provider is initialized so that it can be shut down.
     *
     * If the provider is already initialized, this returns true without initializing it again.
     * Otherwise, the provider is initialized with placeholder client values and the result of
     * that initialization is returned.
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeForShutdown(
        appContext: Context,
        defaultCoroutineContext: CoroutineContext
    ): Boolean = suspendCancellableCoroutine { cont ->
        if (isInitialized()) {
            // Already initialized, so no second initialization runs; the flag is passed as false
            // and the result is true at once.
            ServiceUtils.initializeForShutdown(appContext, false)
            // Resumes only while the caller still waits; once resumed or cancelled the
            // continuation is inactive, and a second resume would throw.
            if (cont.isActive) {
                cont.resume(true, null)
            }
        } else {
            // The flag is set to true before initialize and cleared in its callback before
            // resuming, so the caller never resumes with it still set.
            ServiceUtils.initializeForShutdown(appContext, true)
            initialize(appContext, "fakeClientVersion", "fakeClientApiKey") { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    ServiceUtils.initializeForShutdown(appContext, false)
                    if (cont.isActive) {
                        cont.resume(isInitialized, null)
                    }
                }
            }
        }
    }

    /**
     * Suspending wrapper around [ServiceProvider.initialize] that returns the result of the
     * initialization.
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeProvider(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String
    ): Boolean {
        // Turns the callback into a suspending result; cancelling the caller does not stop an
        // initialization already started.
        return suspendCancellableCoroutine { cont ->
            initialize(
                appContext,
                clientVersion,
                clientApiKey,
                customNetworkServiceImpl,
                defaultCoroutineContext,
                mainCoroutineContext,
                ioCoroutineContext,
                logcatLoggingLevel,
                handleSdkCrashesGracefully,
                prefixTag
            ) { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    // Drops a repeated callback or one arriving after cancellation, since resuming
                    // twice would throw.
                    if (cont.isActive) {
                        cont.resume(isInitialized, null)
                    }
                }
            }
        }
    }
}
