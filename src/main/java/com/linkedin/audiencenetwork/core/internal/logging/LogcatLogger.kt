/*
 * Writes log lines to Android logcat. The four level methods all pass into logMessage, which
 * filters by the configured logcatLoggingLevel and maps the level to a Log priority. It then
 * launches a coroutine on the IO context that builds the text and prints it under the tag
 * prefixTag-moduleTag.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Default [Logger] implementation for logging to Android logcat.
 */
class LogcatLogger internal constructor(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @SdkProperty("LAN_SDK_PREFIX_TAG") private val prefixTag: String,
    private val moduleTag: String,
    override val logcatLoggingLevel: LogcatLoggingLevel
) : Logger {
    /**
     * A configured DISABLED level blocks everything; otherwise a level passes when its enum
     * ordinal is at or below the configured one, so the threshold follows LogcatLoggingLevel's
     * declaration order.
     */
    private fun isLoggable(logLevel: LogcatLoggingLevel): Boolean =
        when {
            logcatLoggingLevel == LogcatLoggingLevel.DISABLED -> false
            logLevel.ordinal <= logcatLoggingLevel.ordinal -> true
            else -> false
        }

    private fun logMessage(
        logLevel: LogcatLoggingLevel,
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?
    ) {
        // Filtering happens before the launch, so a suppressed message never runs its lambda or
        // creates a coroutine.
        if (!isLoggable(logLevel)) return

        val logcatLogLevelInt = when (logLevel) {
            // A DISABLED request level can still pass isLoggable when the configured level has a
            // higher ordinal, so it is dropped here.
            LogcatLoggingLevel.DISABLED -> return
            LogcatLoggingLevel.ERROR -> Log.ERROR
            LogcatLoggingLevel.WARN -> Log.WARN
            LogcatLoggingLevel.INFO -> Log.INFO
            LogcatLoggingLevel.DEBUG -> Log.DEBUG
        }

        CoroutineScope(ioCoroutineContext).launch {
            // The lambda runs only here, inside the launched coroutine, and the caller returns
            // without waiting for the print.
            val builtMsg: String = if (null != msg) msg() else ""

            val builtThrowableStr: String = if (null != throwable) {
                if (builtMsg.isNotEmpty()) {
                    // For example, the message "boom" with an exception gives "boom : " followed
                    // by the full stack trace.
                    builtMsg + " : " + Log.getStackTraceString(throwable)
                } else {
                    Log.getStackTraceString(throwable)
                }
            } else {
                builtMsg
            }
            val builtLogStr = if (builtThrowableStr.isNotEmpty()) {
                builtThrowableStr
            } else {
                "Empty/NULL log message"
            }

            // The thread recorded is the one running this coroutine, not the caller's, giving
            // lines like "[42-workerName] MyClass: text".
            val messageToLog = "[" + Thread.currentThread().id + "-" + Thread.currentThread().name + "]" +
                " " + classTag + ": " + builtLogStr

            Log.println(logcatLogLevelInt, "$prefixTag-$moduleTag", messageToLog)
        }
    }

    override fun debug(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(LogcatLoggingLevel.DEBUG, classTag, msg, throwable)
    }

    override fun error(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(LogcatLoggingLevel.ERROR, classTag, msg, throwable)
    }

    override fun info(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(LogcatLoggingLevel.INFO, classTag, msg, throwable)
    }

    override fun warn(classTag: String, msg: (() -> String)?, throwable: Throwable?) {
        logMessage(LogcatLoggingLevel.WARN, classTag, msg, throwable)
    }
}
