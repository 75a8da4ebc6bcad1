/*
 * Tracks whether the core is started, and hands out the bidder token from AuthenticationService
 * only while it is.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.internal.authentication.AuthenticationService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CoreServiceImpl @Inject constructor(
    private val authenticationService: AuthenticationService
) : CoreService {
    @Volatile
    override var isInitialized: Boolean = false
        private set

    override fun initialize(complete: (Boolean) -> Unit) {
        // The flag is set before complete runs, so the callback already sees the core as
        // initialized. Shutdown only clears the flag.
        isInitialized = true
        complete(true)
    }

    override suspend fun fetchBidderToken(): String? =
        if (isInitialized) authenticationService.getSdkAccessToken() else null

    override suspend fun shutdown() {
        isInitialized = false
    }
}
