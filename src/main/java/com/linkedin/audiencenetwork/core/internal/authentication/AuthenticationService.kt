/*
 * Supplies the SDK access token. getSdkAccessToken reuses the token and expiry held in the
 * key-value store while the expiry is ahead of the clock; otherwise it posts the client key and
 * version to the auth route and stores the new pair. initialize reports success when a token is
 * obtained, and shutdown deletes both keys. One mutex covers every read, fetch and removal.
 */
package com.linkedin.audiencenetwork.core.internal.authentication

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.Service
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.internal.time.Clock
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext

/**
 * Gets the SDK access token for the client API key from the server and keeps it with its expiry
 * in the key-value store.
 */
@Singleton
class AuthenticationService @Inject constructor(
    private val networkService: NetworkService,
    private val keyValueStore: KeyValueStore,
    private val clock: Clock,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : Service {
    // Held while the token is read or fetched, so that concurrent callers share one request.
    private val tokenMutex = Mutex()

    override fun initialize(complete: (Boolean) -> Unit) {
        // The callback runs on the default coroutine context, not on the caller's thread. The
        // shutdown-only flag is checked first, so no request is made in that mode.
        CoroutineScope(defaultCoroutineContext).launch {
            complete(ServiceUtils.isInitializingForShutdown || getSdkAccessToken() != null)
        }
    }

    /**
     * The stored token while it has not expired, else a new one from the server; null when the
     * server refuses the key, or while the SDK is brought up only to be shut down.
     */
    suspend fun getSdkAccessToken(): String? = tokenMutex.withLock {
        if (ServiceUtils.isInitializingForShutdown) return@withLock null
        val expiry = keyValueStore.getLong(EXPIRY_KEY)
        val stored = keyValueStore.getString(TOKEN_KEY)
        // The stored token is used only when both keys are present and the expiry compares greater
        // than now. Any missing key means a fresh fetch.
        if (stored != null && expiry != null && Timestamp(expiry).isGreaterThan(clock.now())) {
            return@withLock stored
        }
        val body = mapOf(
            Routes.GRANT_TYPE_KEY to Routes.GRANT_TYPE_VAL,
            Routes.CLIENT_SECRET_KEY to clientApiKey,
            Routes.LAN_SDK_CLIENT_KEY to clientVersion
        )
        // A null response, or a response without the value object, ends in null and leaves the
        // store untouched.
        val value = networkService.post(
            Routes.AUTH_TOKEN_PATH,
            body,
            mapOf(Routes.RESTLI_METHOD_KEY to Routes.RESTLI_CREATE)
        )?.getAsJsonObject(Routes.RESPONSE_VALUE_KEY) ?: return@withLock null
        val token = value.get(ACCESS_TOKEN).asString
        // Token and expiry are written under the same lock, so a caller waiting on it reads the
        // new pair instead of fetching again.
        keyValueStore.put(TOKEN_KEY, token)
        // expiresIn is in seconds and becomes milliseconds before it is added: 3600 gives now plus
        // 3,600,000 ms.
        keyValueStore.put(EXPIRY_KEY, (clock.now() + value.get(EXPIRES_IN).asLong * 1000).timestampInMillis)
        token
    }

    override suspend fun shutdown() {
        // Taking the same lock means a fetch in progress finishes storing before the keys are
        // removed, so it cannot restore them afterwards.
        tokenMutex.withLock {
            keyValueStore.remove(TOKEN_KEY)
            keyValueStore.remove(EXPIRY_KEY)
        }
    }

    private companion object {
        const val TOKEN_KEY = "sdkAccessToken"
        const val EXPIRY_KEY = "sdkAccessTokenExpiry"
        // Keys of the token response's value
        const val ACCESS_TOKEN = "accessToken"
        const val EXPIRES_IN = "expiresIn"
    }
}
