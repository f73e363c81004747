package com.pelririx.android.stats

import analytics.ResponseParser
import app.referrer.InstallReferrerListener
import app.stats.dispatch.StatsUtils
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.InstallReferrerStandIn

@RunWith(RobolectricTestRunner::class)
class ConfigRequestTest : SdkTestBase() {

    @Test
    fun initialiseSendsConfigRequestAndStoresAnswer() {
        InstallReferrerStandIn.install(app, "utm_source=test_campaign")
        PelririxStats.setApId(app, "app-42")
        PelririxStats.setAcId(app, "account-7")
        PelririxStats.initialise(app)

        val prefs = StatsUtils.initLocalPrefs(app)
        waitFor("the config answer") { prefs.isFirstConfigReceived }
        val config = server.configRequests.single().getJSONObject("command").getJSONObject("config")
        assertEquals("app-42", config.getString("apid"))
        assertEquals("account-7", config.getString("acid"))
        assertEquals(prefs.clientId, config.getString("clid"))
        assertEquals(server.cgidsByClient[prefs.clientId], prefs.cgid)
        assertEquals("utm_source=test_campaign", config.getString("referral"))
        assertEquals("utm_source=test_campaign", prefs.installReferrer)
        assertEquals(server.configHours.toLong(), prefs.configRequestInterval)
        assertEquals(server.statsHours.toLong(), prefs.statsRequestInterval)
        val works = WorkManager.getInstance(app)
        for (name in listOf("quick_config_dispatch_worker", "quick_stats_dispatch_worker")) {
            assertEquals(WorkInfo.State.ENQUEUED, works.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }
}
