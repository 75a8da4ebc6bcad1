/*
 * Wraps System.currentTimeMillis in a Timestamp. One injectable instance per component supplies
 * the current time to authentication, telemetry and networking.
 */
package com.linkedin.audiencenetwork.core.internal.time

import com.linkedin.audiencenetwork.core.Timestamp
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Clock @Inject constructor() {
    /**
     * The current time in the system default time zone.
     */
    fun now(): Timestamp = Timestamp(System.currentTimeMillis())
}
