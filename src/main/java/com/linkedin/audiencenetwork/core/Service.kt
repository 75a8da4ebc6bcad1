package com.linkedin.audiencenetwork.core

/**
 * The base interface of the SDK's services.
 */
interface Service {
    /**
     * Starts the service. [complete] receives whether it is usable.
     */
    fun initialize(complete: (Boolean) -> Unit)

    /**
     * Stops the service and releases what it holds.
     */
    suspend fun shutdown()
}
