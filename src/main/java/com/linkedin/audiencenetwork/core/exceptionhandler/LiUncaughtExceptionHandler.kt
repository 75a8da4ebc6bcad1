/*
 * Central point where SDK code reports an exception it caught. The report is logged and sent as a
 * non-fatal telemetry event, and the graceful-handling flag decides whether it is also rethrown.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Handles the SDK's own exceptions: they are logged and reported to telemetry, and thrown again
 * unless the SDK is to handle its crashes gracefully.
 */
@Singleton
class LiUncaughtExceptionHandler @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val telemetryService: TelemetryService,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean
) {
    /**
     * Logging and telemetry run before the rethrow, so the report goes out even when the exception
     * then reaches the caller. The message lambda is invoked for telemetry whatever the log level.
     */
    fun reportNonFatalAndThrowInDebug(tag: String, msg: (() -> String)? = null, throwable: Throwable) {
        logger.error(tag, msg, throwable)
        telemetryService.sendNonFatal(tag, msg?.invoke(), throwable)
        if (!handleSdkCrashesGracefully) {
            throw throwable
        }
    }
}
