/*
 * Process-wide volatile flag written only through initializeForShutdown. AuthenticationService
 * reads it and, while it is set, returns null without touching the store or the network.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Holds whether the SDK is being brought up only so that it can be shut down. While it is,
 * authentication asks the server for nothing.
 */
object ServiceUtils {
    @Volatile
    var isInitializingForShutdown: Boolean = false
        private set

    fun initializeForShutdown(appContext: Context, isInitializingForShutdown: Boolean) {
        this.isInitializingForShutdown = isInitializingForShutdown
    }
}
