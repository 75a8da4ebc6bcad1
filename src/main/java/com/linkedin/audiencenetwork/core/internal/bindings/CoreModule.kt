/*
 * Provides the core bindings that no @Inject constructor builds: the core logger, the key-value
 * store, a shared Mutex, and CoreService mapped to CoreServiceImpl. The store depends on the
 * logger and on LiUncaughtExceptionHandler, which needs the logger and TelemetryService, so all of
 * them come from one component.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

@Module
object CoreModule {
    /**
     * Name given to both the core logger and the core key-value store.
     */
    private const val CORE_MODULE_NAME = "core"

    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun logcatLogger(
        appContext: Context,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
        logcatLoggingLevel: LogcatLoggingLevel
    ): Logger = LogcatLogger(appContext, ioCoroutineContext, prefixTag, CORE_MODULE_NAME, logcatLoggingLevel)

    /**
     * Singleton scope gives one store per component, so every injection site sees the same store,
     * built with the component's shared mutex.
     */
    @Provides
    @Singleton
    fun keyValueStore(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        mutex: Mutex,
        gson: Gson
    ): KeyValueStore = KeyValueStoreImpl(
        appContext, CORE_MODULE_NAME, logger, ioCoroutineContext, liUncaughtExceptionHandler, mutex, gson
    )

    @Provides
    @Singleton
    fun mutex(): Mutex = Mutex()

    @Provides
    fun coreService(coreServiceImpl: CoreServiceImpl): CoreService = coreServiceImpl
}
