package com.pelririx.android.stats

import analytics.ResponseParser
import app.referrer.InstallReferrerListener
import app.stats.dispatch.StatsUtils
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.InstallReferrerStandIn
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ConfigRequestTest : SdkTestBase() {

    @Test
    fun initialiseSendsConfigRequestAndStoresAnswer() {
        InstallReferrerStandIn.install(app, "utm_source=test_campaign")
        PelririxStats.setApId(app, "app-42")
        PelririxStats.setAcId(app, "account-7")
        PelririxStats.initialise(app)

        val prefs = StatsUtils.initLocalPrefs(app)
        // The exchange runs off the test thread; waitFor idles the main looper until the stored
        // flag turns true, or fails after 10 s.
        waitFor("the config answer") { prefs.isFirstConfigReceived }
        val config = server.configRequests.single().getJSONObject("command").getJSONObject("config")
        assertEquals("app-42", config.getString("apid"))
        assertEquals("account-7", config.getString("acid"))
        assertEquals(prefs.clientId, config.getString("clid"))
        assertEquals(server.cgidsByClient[prefs.clientId], prefs.cgid)
        assertEquals("utm_source=test_campaign", config.getString("referral"))
        assertEquals("utm_source=test_campaign", prefs.installReferrer)
        // The server was built with the defaults of 6 and 12, and the SDK must store both numbers
        // as they came.
        assertEquals(server.configHours.toLong(), prefs.configRequestInterval)
        assertEquals(server.statsHours.toLong(), prefs.statsRequestInterval)
        val works = WorkManager.getInstance(app)
        for (name in listOf("quick_config_dispatch_worker", "quick_stats_dispatch_worker")) {
            assertEquals(WorkInfo.State.ENQUEUED, works.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test
    fun refusedConfigKeepsCgidAndStoresRet() {
        val prefs = StatsUtils.initLocalPrefs(app)
        prefs.cgid = "cg-old"
        // ret 3 is non-zero, so the parser must ignore the cgid in config-params and only record
        // the ret.
        ResponseParser.parseConfigResponse(app, JSONObject("""{"command":{"config":{"ret":3,"config-params":{"cgid":"cg-new"}}}}"""))
        assertEquals("cg-old", prefs.cgid)
        assertEquals(3, prefs.prefs.getInt("last_ret_value_config", 0))
    }

    @Test
    fun storedReferrerIsSentWithoutAskingTheService() {
        InstallReferrerStandIn.install(app, "from-service")
        // With a referrer already stored, the service's "from-service" must neither be sent nor
        // overwrite it.
        StatsUtils.initLocalPrefs(app).setInstallReferrer("stored-referrer")
        PelririxStats.initialise(app)

        waitFor("the config answer") { StatsUtils.initLocalPrefs(app).isFirstConfigReceived }
        assertEquals("stored-referrer", server.configRequests.single().getJSONObject("command").getJSONObject("config").getString("referral"))
        assertEquals("stored-referrer", StatsUtils.initLocalPrefs(app).installReferrer)
    }

    @Test
    fun referrerFailuresHandOnNull() {
        // The list starts with a marker, so each failure must add exactly one entry after it.
        val handedOn = mutableListOf<String?>("start")
        val listener = InstallReferrerListener(InstallReferrerClient.newBuilder(app).build(), app) { handedOn.add(it) }
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
        listener.onInstallReferrerServiceDisconnected()
        // Two setup failures and one disconnect give three nulls, and none of them leaves a
        // referrer in the prefs.
        assertEquals(listOf("start", null, null, null), handedOn)
        assertNull(StatsUtils.initLocalPrefs(app).installReferrer)
    }

    @Test
    fun failedConfigAnswersFreeTheNextRequest() {
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The three paths fail differently: a 502 with an HTML body, a 500 with no body, and a
        // handler that throws, so no answer comes back at all.
        broken.createContext("/html") { it.sendResponseHeaders(502, 0); it.responseBody.use { b -> b.write("<html>Bad gateway</html>".toByteArray()) } }
        broken.createContext("/empty-error") { it.sendResponseHeaders(500, -1); it.close() }
        broken.createContext("/dropped") { throw IOException("connection dropped") }
        broken.start()
        PelririxStats.setApId(app, "app-1")
        for (path in listOf("/html", "/empty-error", "/dropped")) {
            PelririxStats.configServerUrl = "http://127.0.0.1:${broken.address.port}$path"
            StatsUtils.sendConfigRequest(app, null, null)
            // If any failure left configFlag set, this wait would time out and fail the test.
            waitFor("the config flag cleared after $path") { !ResponseParser.configFlag }
        }
        broken.stop(0)
        // Three requests must share one PriorityHandlerThread rather than each starting its own.
        assertEquals("requests share their worker threads", 1, Thread.getAllStackTraces().keys.count { it.name == "PriorityHandlerThread" })
    }
}
