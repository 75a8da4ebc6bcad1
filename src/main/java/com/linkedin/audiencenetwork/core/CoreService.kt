package com.linkedin.audiencenetwork.core

/**
 * The core service of the SDK.
 */
interface CoreService : Service {
    /**
     * True between a successful [initialize] and [shutdown].
     */
    val isInitialized: Boolean

    /**
     * The SDK access token that the server issued for the client API key, or null when there is
     * none.
     */
    suspend fun fetchBidderToken(): String?
}
