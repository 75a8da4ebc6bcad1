package com.linkedin.audiencenetwork

import android.os.Looper
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdkserver.SdkServerStandIn

/**
 * The SDK as an app uses it, with Robolectric as the Android host and the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /** Lets the main looper run until the SDK's callback arrives on it. */
    private fun await(start: ((Boolean) -> Unit) -> Unit): Boolean {
        // An AtomicReference makes the value set by the callback visible to this loop, whatever
        // thread runs the callback. Null means no answer has arrived yet.
        val result = AtomicReference<Boolean>()
        start { result.set(it) }
        while (result.get() == null) {
            // Idling the shadowed main looper runs the tasks queued on it, so a callback posted
            // there can fire.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.get()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        SdkServerStandIn("example-client-key").use { server ->
            Routes.LINKEDIN_HOST = server.host()
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory())

            val initialized = await { LinkedInAudienceNetwork.initialize(app, "1.0.0", "example-client-key", it) }
            println("initialize complete: $initialized, bidderToken: ${LinkedInAudienceNetwork.bidderToken}")

            val store = CoreServiceProvider.component!!.keyValueStore()
            runBlocking {
                store.put("level", 12)
                store.put("player", "Ada")
                store.put("sound", true)
                println("read back: level=${store.getInt("level")}, player=${store.getString("player")}, sound=${store.getBoolean("sound")}")
            }

            val shutDown = await { LinkedInAudienceNetwork.shutdown(app, it) }
            println("shutdown complete: $shutDown, isInitialized: ${LinkedInAudienceNetwork.isInitialized}")
        }
    }
}
