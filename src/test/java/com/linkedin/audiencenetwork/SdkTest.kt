/*
 * Robolectric tests of the SDK's initialize and shutdown lifecycle, bidder-token fetching and
 * renewal, its typed key-value store, its logger, Timestamp and host switching, all run against a
 * local HTTPS server. Before each test a fresh server accepting KEY is started, the host in Routes
 * is pointed at it and new HTTPS connections are given its socket factory. After each test the SDK
 * is shut down if it is still initialized and the server is closed, because the SDK's state is
 * global and would otherwise carry into the next test. Callbacks are awaited through awaitOnMain,
 * which pumps the main looper while it polls.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import android.os.Looper
import android.util.Log
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeForShutdown
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdkserver.SdkServerStandIn

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: SdkServerStandIn

    @Before
    fun startServer() {
        server = SdkServerStandIn(KEY)
        // Routes.LINKEDIN_HOST is shared mutable state, so setting it here also undoes
        // updateLinkedInHostSwitchesHosts for the next test.
        Routes.LINKEDIN_HOST = server.host()
        // Installed as the process-wide default, so every HttpsURLConnection opened after this
        // uses the server's factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory())
    }

    @After
    fun shutDown() {
        // Passes false for onMainOnly, so cleanup never fails a test over the thread the shutdown
        // callback ran on.
        if (LinkedInAudienceNetwork.isInitialized) awaitOnMain(false) { LinkedInAudienceNetwork.shutdown(app, it) }
        server.close()
    }

    /** Runs the main looper until [start]'s callback reports, and checks that it ran on main. */
    private fun awaitOnMain(onMainOnly: Boolean = true, start: ((Boolean) -> Unit) -> Unit): Boolean {
        // Stays null until the callback reports; AtomicReference lets a callback on another thread
        // publish its value to the polling test thread.
        val result = AtomicReference<Boolean>()
        val onMain = AtomicReference<Boolean>()
        start { onMain.set(Looper.myLooper() == Looper.getMainLooper()); result.set(it) }
        waitFor {
            // Robolectric runs tasks posted to the main looper only when the test advances it, so
            // a callback posted to main would never run without this idle() in each poll.
            shadowOf(Looper.getMainLooper()).idle()
            result.get() != null
        }
        assertTrue("callback on the main thread", onMain.get() || !onMainOnly)
        return result.get()
    }

    /** Polls [condition] for up to 20 s. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 20 000 ms without failing, so a timeout shows up in the caller's next
        // assertion. A condition that is true at once returns without sleeping; otherwise it is
        // rechecked every 5 ms, up to about 4 000 times.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }

    /**
     * Returns the Boolean the initialize callback reported and requires that callback to run on
     * main.
     */
    private fun initialize(key: String = KEY) =
        awaitOnMain { LinkedInAudienceNetwork.initialize(app, "1.0", key, it) }

    /**
     * The !! throws when no component exists, so call this only after initialization.
     */
    private fun store(): KeyValueStore = CoreServiceProvider.component!!.keyValueStore()

    @Test
    fun initializeIssuesTheBidderTokenOnceAndReportsARepeat() {
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertNull(CoreServiceProvider.service)
        assertTrue(initialize())
        assertTrue(LinkedInAudienceNetwork.isInitialized)
        // The token the SDK exposes must be the last one the server issued.
        assertEquals(server.issuedTokens().last(), LinkedInAudienceNetwork.bidderToken)
        val issued = server.issuedTokens().size
        // A repeat initialize still reports true but must not ask the server for another token, so
        // the count is unchanged.
        assertTrue(initialize())
        assertEquals(issued, server.issuedTokens().size)
        assertEquals("0.0.6", LinkedInAudienceNetwork.version)
    }

    @Test
    fun refusedKeyLeavesNoTokenAndReportsTelemetry() {
        // A key the server refuses still gives true from initialize; the failure shows only as a
        // null token and a telemetry event, which is sent asynchronously and so is polled for.
        assertTrue(initialize("wrong key"))
        assertNull(LinkedInAudienceNetwork.bidderToken)
        assertTrue(server.issuedTokens().isEmpty())
        waitFor { server.telemetryEventCount() > 0 }
        assertTrue(server.telemetryEventCount() > 0)
    }

    @Test
    fun shutdownClearsTheStoreAndDropsTheComponent() {
        assertTrue(initialize())
        runBlocking { assertTrue(store().put("kept", "value")) }
        assertTrue(awaitOnMain { LinkedInAudienceNetwork.shutdown(app, it) })
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertNull(CoreServiceProvider.component)
        // Mode 0 is Context.MODE_PRIVATE; the test expects this preferences file to back the store
        // and to be emptied by shutdown, including the key put above.
        val prefs = app.getSharedPreferences("linkedinAudienceNetworkKeyValueStoreSharedPreferencesForcore", 0)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun shutdownBeforeInitializeAsksForNoToken() {
        // Shutdown on an SDK that was never initialized still reports true and issues no token.
        assertTrue(awaitOnMain { LinkedInAudienceNetwork.shutdown(app, it) })
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertTrue(server.issuedTokens().isEmpty())
    }

    @Test
    fun providerUtilsInitializeAndPrepareForShutdown() = runBlocking {
        // The last argument becomes the log tag prefix, as the Loop-core tag read in
        // failedTelemetrySendCausesNoOtherSend shows.
        val initialized = CoreServiceProvider.initializeProvider(
            app, "1.0", KEY, null, Dispatchers.Default, Dispatchers.Default, Dispatchers.IO,
            LogcatLoggingLevel.DEBUG, false, "Test"
        )
        assertTrue(initialized)
        // Preparing for shutdown must report true and leave the service usable for the fetch
        // below.
        assertTrue(CoreServiceProvider.initializeForShutdown(app, Dispatchers.Default))
        val token = CoreServiceProvider.service!!.fetchBidderToken()
        assertEquals(server.issuedTokens().last(), token)
        // Not handling crashes gracefully: a non-fatal is reported to telemetry and thrown again.
        val failure = IllegalStateException("boom")
        val thrown = assertThrows(IllegalStateException::class.java) {
            CoreServiceProvider.component!!.liUncaughtExceptionHandler().reportNonFatalAndThrowInDebug("T", { "m" }, failure)
        }
        // The same exception instance is rethrown, not a wrapper.
        assertSame(failure, thrown)
        waitFor { server.telemetryEventCount() > 0 }
        // Exactly one event: the earlier token fetch adds none.
        assertEquals(1, server.telemetryEventCount())
    }

    @Test
    fun failedTelemetrySendCausesNoOtherSend() = runBlocking {
        assertTrue(CoreServiceProvider.initializeProvider(
            app, "1.0", KEY, null, Dispatchers.Default, Dispatchers.Default, Dispatchers.IO,
            LogcatLoggingLevel.DEBUG, true, "Loop"
        ))
        assertNotNull(CoreServiceProvider.service!!.fetchBidderToken())
        // Closing the server makes the telemetry POST fail, and clearing the log first means only
        // failures logged from here on are counted.
        server.close()
        ShadowLog.clear()
        // The provider was built with true in this test, and this call is expected to return
        // rather than throw, unlike in providerUtilsInitializeAndPrepareForShutdown, where the
        // provider was built with false.
        CoreServiceProvider.component!!.liUncaughtExceptionHandler()
            .reportNonFatalAndThrowInDebug("T", { "m" }, IllegalStateException())
        fun failedSends() = ShadowLog.getLogsForTag("Loop-core").count { it.msg.contains("POST /lanSdkTelemetryEvents failed") }
        waitFor { failedSends() > 0 }
        // Waits past the first failure so that any second send, such as a report of that failure,
        // has time to be logged and raise the count to 2.
        Thread.sleep(500)
        assertEquals(1, failedSends())
    }

    @Test
    fun storedTokenIsReusedUntilItExpires() = runBlocking {
        assertTrue(initialize())
        val service = CoreServiceProvider.service!!
        val first = service.fetchBidderToken()
        assertEquals(first, service.fetchBidderToken())
        assertEquals(1, server.issuedTokens().size)
        // Setting the stored expiry to now minus 1 ms makes the token count as expired, so the
        // next fetch asks the server for a new one.
        store().put("sdkAccessTokenExpiry", System.currentTimeMillis() - 1)
        val renewed = service.fetchBidderToken()
        assertNotEquals(first, renewed)
        assertEquals(server.issuedTokens().last(), renewed)
    }

    @Test
    fun keyValueStoreKeepsEachType() = runBlocking {
        assertTrue(initialize())
        val store = store()
        store.put("s", "text"); store.put("b", true); store.put("i", 7); store.put("l", 1L shl 40)
        // Sets need their element class both to be stored and to be read back.
        store.put("f", 1.5f); store.put("set", setOf("x", "y"), String::class)
        store.put("json", JSONObject().put("a", 1)); store.put("bytes", byteArrayOf(1, 2, 3))
        store.put("stream", "streamed".byteInputStream()); store.put("time", Timestamp(42L, "UTC"))
        assertEquals("text", store.getString("s"))
        assertEquals(true, store.getBoolean("b"))
        assertEquals(7, store.getInt("i"))
        assertEquals(1L shl 40, store.getLong("l"))
        assertEquals(1.5f, store.getFloat("f"))
        assertEquals(setOf("x", "y"), store.getSet("set", String::class))
        assertEquals(1, store.getJSONObject("json")!!.getInt("a"))
        assertArrayEquals(byteArrayOf(1, 2, 3), store.getByteArray("bytes"))
        assertEquals("streamed", store.getInputStream("stream")!!.reader().readText())
        assertEquals(Timestamp(42L, "UTC"), store.getDataModel("time", Timestamp::class))
        // Reading a string entry as an Int gives null rather than throwing or converting.
        assertNull(store.getInt("s"))
    }

    @Test
    fun largeValuesGoToFilesAndBack() = runBlocking {
        assertTrue(initialize())
        // 2 × 1024 × 1024 = 2 097 152 bytes; the i mod 251 pattern makes any shifted or reordered
        // byte fail the comparison.
        val large = ByteArray(2 * 1024 * 1024) { (it % 251).toByte() }
        assertTrue(store().put("large", large))
        // A value this large is written to core/large.txt under filesDir.
        assertTrue(File(app.filesDir, "core/large.txt").exists())
        assertArrayEquals(large, store().getByteArray("large"))
        assertTrue(store().put("large", "small".toByteArray()))
        // Overwriting with a small value deletes the old file, and the read returns the new bytes.
        assertFalse(File(app.filesDir, "core/large.txt").exists())
        assertEquals("small", String(store().getByteArray("large")!!))
        // A JSON value of over 2.2 million characters goes to core/save.slot1.json, keeping the
        // dot in the key, and removing the key deletes that file.
        assertTrue(store().put("save.slot1", JSONObject().put("data", "x".repeat(2_200_000))))
        assertTrue(store().contains("save.slot1"))
        assertTrue(store().remove("save.slot1"))
        assertFalse(File(app.filesDir, "core/save.slot1.json").exists())
    }

    @Test
    fun removeAndContainsGoThroughTheDirectory() = runBlocking {
        assertTrue(initialize())
        // A missing key gives false from both contains and remove.
        assertFalse(store().contains("k"))
        assertFalse(store().remove("k"))
        store().put("k", "v")
        assertTrue(store().contains("k"))
        assertTrue(store().remove("k"))
        assertFalse(store().contains("k"))
        assertNull(store().getString("k"))
    }

    @Test
    fun loggerPassesLevelsUpToItsOwn() {
        ShadowLog.clear()
        // At WARN, error and warn reach logcat while info and debug are dropped, and a DISABLED
        // logger drops even errors. The tag joins prefix and module as Pre-Mod, and the message
        // ends with the caller's tag and text.
        val logger = LogcatLogger(app, Dispatchers.Unconfined, "Pre", "Mod", LogcatLoggingLevel.WARN)
        logger.error("A", { "e" })
        // A null message with a throwable still logs the exception's class and message.
        logger.warn("A", null, IllegalStateException("w"))
        logger.info("A", { "i" })
        logger.debug("A", { "d" })
        LogcatLogger(app, Dispatchers.Unconfined, "Pre", "Mod", LogcatLoggingLevel.DISABLED).error("A", { "x" })
        val logs = ShadowLog.getLogsForTag("Pre-Mod")
        assertEquals(listOf(Log.ERROR, Log.WARN), logs.map { it.type })
        assertTrue(logs[0].msg.endsWith(" A: e"))
        assertTrue(logs[1].msg.contains("IllegalStateException: w"))
    }

    @Test
    fun timestampArithmeticAndComparisons() {
        // Worked numbers: 1 000 + 3 500 = 4 500 in the same zone, 1 000 − 500 = 500, the
        // difference is 3 500 either way round, and toLocal adds the two-hour offset, 1 000 + 7
        // 200 000.
        val t = Timestamp(1_000L, "GMT+02:00")
        assertEquals(Timestamp(4_500L, "GMT+02:00"), t + 3_500L)
        assertEquals(500L, (t - 500L).timestampInMillis)
        assertEquals(3_500L, (t + 3_500L).getAbsoluteDifferenceInMillis(t))
        assertEquals(3_500L, t.getAbsoluteDifferenceInMillis(t + 3_500L))
        assertTrue((t + 1).isGreaterThan(t) && t.isGreaterThanOrEqualsTo(t) && t.isLessThanOrEqualsTo(t))
        assertTrue(t.isLessThan(t + 1) && !t.isGreaterThan(t))
        assertEquals(1_000L + 7_200_000L, t.toLocal())
        // Pins the serialized field names and their order.
        assertEquals(listOf("timestampInMillis", "timeZone"),
            Timestamp.serializer().descriptor.let { d -> (0 until d.elementsCount).map(d::getElementName) })
    }

    @Test
    fun updateLinkedInHostSwitchesHosts() {
        // false selects one host and true the other; the @Before resets the host for the next
        // test.
        Routes.updateLinkedInHost(false)
        assertEquals("sdk.vendor-ei.example", Routes.LINKEDIN_HOST)
        Routes.updateLinkedInHost(true)
        assertEquals("sdk.vendor.example", Routes.LINKEDIN_HOST)
    }

    private companion object {
        /**
         * The key the server is built with, so initialize succeeds with it and is refused with any
         * other.
         */
        const val KEY = "test-client-key"
    }
}
