package com.linkedin.audiencenetwork.core.networking

import com.google.gson.JsonObject
import com.linkedin.audiencenetwork.core.Service

/**
 * Sends the SDK's requests to its server.
 */
interface NetworkService : Service {
    /**
     * POSTs [body] as JSON to [path] on the SDK's host, with [headers] added.
     * @return the JSON response of a successful request, null when the request fails.
     */
    suspend fun post(path: String, body: Any, headers: Map<String, String> = emptyMap()): JsonObject?
}
