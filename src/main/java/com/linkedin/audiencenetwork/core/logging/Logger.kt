/*
 * Logging surface with one method per level. Each method takes a tag, an optional message lambda
 * and an optional throwable, and logcatLoggingLevel is the logger's threshold.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * Logs messages of the SDK. The message is built only when it is logged.
 */
interface Logger {
    val logcatLoggingLevel: LogcatLoggingLevel

    fun debug(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    fun error(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    fun info(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    fun warn(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)
}
