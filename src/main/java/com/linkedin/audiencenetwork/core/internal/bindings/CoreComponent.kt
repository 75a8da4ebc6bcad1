/*
 * Declares the Dagger graph of the core. The factory binds the caller's values, including an
 * externally built NetworkService, and CoreModule together with the @Inject constructors builds
 * the rest. The accessors expose the graph's instances to code outside it; every binding they
 * reach is scoped or bound once, so repeated calls on one component return the same object.
 * Qualifiers keep apart bindings of one type, such as the three coroutine contexts and the String
 * properties.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.authentication.AuthenticationService
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.internal.time.Clock
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * The core's object graph: one instance of each service per component.
 */
@Singleton
@Component(modules = [CoreModule::class])
interface CoreComponent {
    fun coreService(): CoreService

    fun authenticationService(): AuthenticationService

    fun networkService(): NetworkService

    fun keyValueStore(): KeyValueStore

    fun telemetryService(): TelemetryService

    /**
     * The accessor carries the same qualifier as the provider in CoreModule. Without it, Dagger
     * would look for an unqualified Logger, which is a different binding.
     */
    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    /**
     * The one Mutex that CoreModule provides per component; the key-value store receives this same
     * instance.
     */
    fun mutex(): Mutex

    fun clock(): Clock

    @Component.Factory
    interface Factory {
        /**
         * Several parameters share a type and differ only by qualifier, so swapping two arguments
         * still compiles but binds the wrong value.
         */
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkService: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }
}
