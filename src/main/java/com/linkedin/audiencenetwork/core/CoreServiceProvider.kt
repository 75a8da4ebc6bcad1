/*
 * Singleton that starts and stops the SDK core. Initialization picks a network service, either the
 * custom one or one created with a fresh Gson. It then builds the Dagger CoreComponent under a
 * mutex, wires that component's network service and initializes the network, authentication and
 * core services. Shutdown needs a live component, so when none exists it first runs initialize
 * with placeholder credentials, then stops the services, clears the key-value store and drops the
 * component. Both paths share the stored coroutine contexts and coreComponent, and deliver their
 * completion callbacks on mainCoroutineContext.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CoreServiceProvider : ServiceProvider<Service> {
    @Volatile internal var coreComponent: CoreComponent? = null
    /**
     * Holds the network service chosen by the latest initialize that got past the
     * already-initialized check; it only reaches the component if that call is the one that builds
     * it.
     */
    internal var networkServiceImpl: NetworkService? = null
    internal val mutex: Mutex = Mutex()
    /**
     * Both contexts are assigned at the start of every initialize; shutdown fills in dispatcher
     * defaults when they were never set, since reading an unset lateinit throws.
     */
    internal lateinit var defaultCoroutineContext: CoroutineContext
    internal lateinit var mainCoroutineContext: CoroutineContext
    /**
     * Null while no component exists, so every logger?.… call before initialization or after
     * shutdown does nothing.
     */
    internal val logger: Logger? get() = coreComponent?.logcatLogger()

    val version: String get() = "0.0.6"
    val component get() = coreComponent

    /**
     * Forwards to the full overload with no custom network service, the standard Default, Main and
     * IO dispatchers, logcat disabled, graceful crash handling and the "LanSdk" tag.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) = initialize(
        appContext = appContext,
        clientVersion = clientVersion,
        clientApiKey = clientApiKey,
        customNetworkServiceImpl = null,
        defaultCoroutineContext = Dispatchers.Default,
        mainCoroutineContext = Dispatchers.Main,
        ioCoroutineContext = Dispatchers.IO,
        logcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully = true,
        prefixTag = "LanSdk",
        complete = complete
    )

    /**
     * Initializes AudienceNetwork's base Core Service.
     * @param appContext The app application context at the time of initialization.
     * @param clientVersion The app's version.
     * @param clientApiKey The app's api key.
     * @param customNetworkServiceImpl Can be used to override the base NetworkService implementation.
     * When this variable is provided, [CoreServiceProvider] will try to inject it instead of using the default
     * implementation.
     * @param defaultCoroutineContext Default service background [CoroutineContext] on which the SDK's coroutines are
     * launched. This value should not be [Dispatchers.Main].
     * @param mainCoroutineContext Main [CoroutineContext]. The completion callbacks are invoked on it.
     * @param ioCoroutineContext [CoroutineContext] handed to the network service and the core component for I/O work.
     * This value should not be [Dispatchers.Main].
     * @param logcatLoggingLevel The lowest level of logs to print to the system's logcat.
     * @param handleSdkCrashesGracefully This indicates if the library should resolve unintended crashes and continue
     * execution.
     * @param prefixTag Prefix tag for the SDK's logcat logs.
     * @param complete Callback with the result for the [CoreService] initialization.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (success: Boolean) -> Unit
    ) {
        // Stored before launching so that shutdown and later calls see the contexts of the most
        // recent initialize.
        this.mainCoroutineContext = mainCoroutineContext
        this.defaultCoroutineContext = defaultCoroutineContext

        CoroutineScope(defaultCoroutineContext).launch {
            // This check is not under the mutex, so two concurrent calls can both reach the else
            // branch; the mutex in initCoreAndMarkCompletion then lets only the first one build
            // the component.
            if (isInitialized()) {
                logger?.info("CoreServiceProvider", { "CoreService has already been initialized." })
                withContext(mainCoroutineContext) {
                    complete(true)
                }
            } else {
                val gson: Gson = GsonBuilder().create()
                networkServiceImpl =
                    customNetworkServiceImpl ?: NetworkServiceProvider.createNetworkService(
                        appContext = appContext,
                        gson = gson,
                        defaultCoroutineContext = defaultCoroutineContext,
                        mainCoroutineContext = mainCoroutineContext,
                        ioCoroutineContext = ioCoroutineContext
                    )
                // The run branch handles the case where neither a custom implementation nor a
                // created one is available, reporting false without building a component.
                networkServiceImpl?.let {
                    initCoreAndMarkCompletion(
                        appContext = appContext,
                        clientVersion = clientVersion,
                        clientApiKey = clientApiKey,
                        networkServiceImpl = it,
                        defaultCoroutineContext = defaultCoroutineContext,
                        mainCoroutineContext = mainCoroutineContext,
                        ioCoroutineContext = ioCoroutineContext,
                        logcatLoggingLevel = logcatLoggingLevel,
                        handleSdkCrashesGracefully = handleSdkCrashesGracefully,
                        gson = gson,
                        prefixTag = prefixTag,
                        complete = complete
                    )
                } ?: run {
                    logger?.warn(
                        "CoreServiceProvider",
                        { "Failed to initialize/inject a NetworkService implementation into the CoreService." }
                    )
                    withContext(mainCoroutineContext) {
                        complete(false)
                    }
                }
            }
        }
    }

    /**
     * Shutdowns all the resources consumed by core.
     */
    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info("CoreServiceProvider", { "CoreService shutdown is starting." })
            // Captured because the placeholder initialize below resets defaultCoroutineContext to
            // Dispatchers.Default and mainCoroutineContext to Dispatchers.Main. This keeps the
            // resume on the context shutdown started with, while the final callback uses whatever
            // mainCoroutineContext holds afterwards.
            val shutdownCoroutineContext = defaultCoroutineContext
            // Makes sure the service is initialized so that its resources can be released.
            val result = suspendCancellableCoroutine<Boolean> { continuation ->
                if (isInitialized()) {
                    // Passes false when a real component is already running and true when the
                    // component is being brought up only so it can be torn down.
                    ServiceUtils.initializeForShutdown(appContext, false)
                    // The isActive check skips resuming a continuation whose coroutine was already
                    // cancelled; resume is then given a null cancellation handler.
                    if (continuation.isActive) {
                        continuation.resume(true, null)
                    }
                } else {
                    ServiceUtils.initializeForShutdown(appContext, true)
                    // Placeholder credentials are enough here because the component is created
                    // only to release its resources; its success flag becomes the shutdown result.
                    initialize(appContext, "fakeClientVersion", "fakeClientApiKey") { success ->
                        CoroutineScope(shutdownCoroutineContext).launch {
                            if (continuation.isActive) {
                                continuation.resume(success, null)
                            }
                        }
                    }
                }
            }
            logger?.info("CoreServiceProvider", { "CoreService shutdown completed with result: $result." })

            // When the placeholder initialization fails, result is false, nothing is released and
            // coreComponent is left as it was.
            if (result) {
                coreComponent?.let {
                    it.coreService().shutdown()
                    it.authenticationService().shutdown()
                    it.networkService().shutdown()
                    // The key-value store is cleared rather than shut down, so persisted values do
                    // not survive a shutdown.
                    it.keyValueStore().clear()
                    it.telemetryService().shutdown()
                }
                // Clearing the reference makes isInitialized false, so the next initialize builds
                // a fresh component instead of reusing the stopped one.
                coreComponent = null
            }

            withContext(mainCoroutineContext) {
                complete(result)
            }
        }
    }

    /**
     * A component that exists but whose core service has not finished initializing still counts as
     * not initialized.
     */
    override fun isInitialized(): Boolean = coreComponent?.coreService()?.isInitialized ?: false
    /**
     * Callers get null plus an error log instead of an exception when the core is not ready.
     */
    override val service: CoreService? get() = if (isInitialized()) {
        coreComponent?.coreService()
    } else {
        logger?.error("CoreServiceProvider", { "CoreService has not been initialized." })
        null
    }

    /**
     * Builds or reuses the component, then starts its services in order; only the core service's
     * outcome reaches complete.
     */
    internal suspend fun initCoreAndMarkCompletion(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        networkServiceImpl: NetworkService,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        gson: Gson,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        withContext(defaultCoroutineContext) {
            /* The mutex makes sure the CoreComponent is created at most once,
             * even when initialization runs concurrently.
             */
            mutex.withLock {
                // If another call already built the component, it is kept and this call's
                // networkServiceImpl and other arguments are ignored.
                if (coreComponent == null) {
                    coreComponent = DaggerCoreComponent.factory()
                        .create(
                            appContext = appContext,
                            clientVersion = clientVersion,
                            clientApiKey = clientApiKey,
                            networkService = networkServiceImpl,
                            defaultCoroutineContext = defaultCoroutineContext,
                            mainCoroutineContext = mainCoroutineContext,
                            ioCoroutineContext = ioCoroutineContext,
                            logcatLoggingLevel = logcatLoggingLevel,
                            handleSdkCrashesGracefully = handleSdkCrashesGracefully,
                            gson = gson,
                            prefixTag = prefixTag
                        )
                }
            }
            coreComponent?.let {
                // The component's own network service, which a repeated call does not replace,
                // receives the component's logger, telemetry, mutex and clock before it is
                // initialized.
                NetworkServiceProvider.inject(
                    networkService = it.networkService(),
                    liUncaughtExceptionHandler = it.liUncaughtExceptionHandler(),
                    logcatLogger = it.logcatLogger(),
                    telemetryService = it.telemetryService(),
                    mutex = it.mutex(),
                    clock = it.clock()
                )
                // Injection must come before this call so the network service starts with its
                // logger, telemetry, mutex and clock in place. Network and authentication use
                // empty callbacks, so their failures do not affect the reported result.
                it.networkService().initialize { }
                it.authenticationService().initialize { }
                it.coreService().initialize { success ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        if (success) {
                            logger?.info("CoreServiceProvider", { "CoreService has finished initialization." })
                        } else {
                            logger?.warn(
                                "CoreServiceProvider",
                                {
                                    "Failed to initialize CoreService. SDK operations requiring it may not be available or function correctly."
                                }
                            )
                        }
                        withContext(mainCoroutineContext) {
                            complete.invoke(success)
                        }
                    }
                }
            } ?: run {
                // This branch runs when a concurrent shutdown set coreComponent to null between
                // the lock being released and this read.
                logger?.info(
                    "CoreServiceProvider",
                    {
                        "CoreComponent was initialized by another thread or shutdown before initialization was finished. Skipping initialization."
                    }
                )
                withContext(mainCoroutineContext) {
                    complete.invoke(false)
                }
            }
        }
    }
}
