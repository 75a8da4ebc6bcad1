/*
 * Initializes the SDK through CoreServiceProvider, fetches a bidder token once that succeeds, and
 * shuts the SDK down again. initialize turns the provider's callback-based initialization into a
 * suspending call with suspendCancellableCoroutine, then reports the result to the caller on the
 * main context. shutdown first runs initializeForShutdown, which makes sure the provider is
 * initialized, and only then hands over to the provider's shutdown. The coroutine-context fields
 * are state shared by all these methods: initialize assigns them, and shutdown fills in defaults
 * when it is called first.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object LinkedInAudienceNetwork {
  /**
   * Every initialize call reassigns these before launching, so fetchBidderToken and later
   * callbacks use the most recent values. Reading one before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var defaultCoroutineContext: CoroutineContext
  private lateinit var ioCoroutineContext: CoroutineContext
  internal lateinit var mainCoroutineContext: CoroutineContext

  /**
   * Volatile because it is written from a coroutine on the default context and read by callers on
   * other threads. It stays null until an initialization succeeds and the fetch returns a value.
   */
  @Volatile
  public var bidderToken: String? = null
    private set

  // Convenience overload that uses the default settings.
  public fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    complete: (Boolean) -> Unit
  ) {
    // prefixTag has no default in the full overload, so this overload must pass it.
    this.initialize(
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
  }

  public fun initialize(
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
  ) {
    this.defaultCoroutineContext = defaultCoroutineContext
    this.ioCoroutineContext = ioCoroutineContext
    this.mainCoroutineContext = mainCoroutineContext
    // A fresh scope is used here, so initialize returns at once and the result arrives only
    // through complete.
    CoroutineScope(defaultCoroutineContext).launch {
      // When the SDK is already initialized, both provider initialization and the token fetch are
      // skipped, and bidderToken keeps its earlier value.
      if (isInitialized) {
        logger?.info("LinkedInAudienceNetwork", { "LinkedIn Audience Network SDK is already initialized" })
        withContext(mainCoroutineContext) {
          complete(true)
        }
        return@launch
      }

      // Suspends until the core service provider reports the initialization result
      val serviceProvider: ServiceProvider<*> = CoreServiceProvider
      val isLANSDKInitialized = suspendCancellableCoroutine { continuation ->
        serviceProvider.initialize(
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
        ) { initialized ->
          CoroutineScope(defaultCoroutineContext).launch {
            // A continuation that was cancelled or already resumed is no longer active, so this
            // check skips a resume that would be ignored or would throw.
            if (continuation.isActive) {
              continuation.resume(initialized, null)
            }
          }
        }
      }

      if (!isLANSDKInitialized) {
        logger?.warn("LinkedInAudienceNetwork", { "LinkedIn Audience Network SDK failed to initialize" })
      } else {
        // The token may still be null here if the core service is absent.
        bidderToken = fetchBidderToken()
        logger?.info("LinkedInAudienceNetwork", { "Bidder token fetched successfully" })
      }
      // complete always runs on the main context, on both the success and the failure path.
      withContext(mainCoroutineContext) {
        complete(isLANSDKInitialized)
      }
    }
  }

  internal suspend fun initializeForShutdown(appContext: Context): Boolean {
    return suspendCancellableCoroutine { cancellableContinuation ->
      if (isInitialized) {
        // With the SDK already up, the flag is passed as false and the result is true, without
        // calling initialize.
        ServiceUtils.initializeForShutdown(appContext, false)
        if (cancellableContinuation.isActive) {
          cancellableContinuation.resume(true, null)
        }
      } else {
        // Not initialized yet: initialize with placeholder credentials so that shutdown can proceed
        ServiceUtils.initializeForShutdown(appContext, true)
        // This resolves to the four-argument overload, which resets all three context fields to
        // the Dispatchers defaults. The callback clears the ServiceUtils flag before resuming with
        // the result.
        initialize(
          appContext,
          clientVersion = "fakeClientVersion",
          clientApiKey = "fakeClientApiKey",
        ) { success ->
          CoroutineScope(defaultCoroutineContext).launch {
            ServiceUtils.initializeForShutdown(appContext, false)
            if (cancellableContinuation.isActive) {
              cancellableContinuation.resume(success, null)
            }
          }
        }
      }
    }
  }

  /**
   * Fetches the bidder token from the core service.
   *
   * @return the bidder token string, or null if the service is missing.
   */
  internal suspend fun fetchBidderToken(): String? {
    return withContext(defaultCoroutineContext) {
      val svc = CoreServiceProvider.service
      if (svc == null) {
        logger?.warn("LinkedInAudienceNetwork", { "Service not present, SDK token not fetched" })
        return@withContext null
      }
      svc.fetchBidderToken()
    }
  }

  /**
   * Shutdown the LinkedIn Audience Network SDK and invoke callback with result
   *
   * @param appContext application context used for the shutdown process
   *
   * @param complete a non-blocking callback that informs caller of shutdown result
   */
  public fun shutdown(
    appContext: Context,
    complete: (Boolean) -> Unit
  ) {
    // shutdown may run before any initialize, so these defaults keep launch and withContext from
    // throwing. ioCoroutineContext is not assigned on this path.
    if (!::defaultCoroutineContext.isInitialized) {
      defaultCoroutineContext = Dispatchers.Default
    }
    if (!::mainCoroutineContext.isInitialized) {
      mainCoroutineContext = Dispatchers.Main
    }
    CoroutineScope(defaultCoroutineContext).launch {
      logger?.info("LinkedInAudienceNetwork", { "Shutting down LinkedIn Audience Network SDK" })
      val success = initializeForShutdown(appContext)
      logger?.info("LinkedInAudienceNetwork", { "Initialization for shutdown result: $success" })

      if (success) {
        // On success, the provider's result is passed to complete without switching to
        // mainCoroutineContext, unlike the failure branch below.
        CoreServiceProvider.shutdown(appContext) { result ->
          complete(result)
        }
      } else {
        withContext(mainCoroutineContext) {
          complete(false)
        }
      }
    }
  }

  /**
   * The logcat logger of the core component.
   *
   * @return the logger if the core component is present, null otherwise
   */
  internal val logger: Logger?
    get() = CoreServiceProvider.component?.logcatLogger()

  public val version: String
    get() = CoreServiceProvider.version

  /**
   * This is read from the provider on each access, not cached.
   */
  public val isInitialized: Boolean
    get() = CoreServiceProvider.isInitialized()
}
