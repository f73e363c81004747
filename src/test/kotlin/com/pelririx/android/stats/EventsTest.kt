package com.pelririx.android.stats

import analytics.ResponseParser
import app.stats.EventDao
import app.stats.dispatch.StatsUtils
import app.stats.dispatch2.StatsEvent
import com.pelririx.android.stats.events.EventNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest : SdkTestBase() {

    @Test
    fun eventDaoStoresReadsAndDeletesByEventId() = runBlocking(Dispatchers.IO) {
        val dao: EventDao = StatsUtils.getDatabase(app).getEventDao()
        // The second argument is the eventId that delete matches on, and the optional params may
        // be null.
        dao.insert(StatsEvent(EventNames.PRODUCTS, "e-1", 1000L, "cg", "{\"a\":1}"), StatsEvent(EventNames.DAU, "e-2", 2000L, "cg", null))
        val stored = dao.getAll()
        assertEquals(listOf(EventNames.PRODUCTS to "{\"a\":1}", EventNames.DAU to null), stored.map { it.name to it.optionalParams })
        // Row ids are assigned on insert, so each stored row must have a positive one.
        assertTrue(stored.all { it.id > 0 })
        // delete takes eventIds, not row ids, so only e-2 is left.
        dao.delete(listOf("e-1"))
        assertEquals(listOf("e-2"), dao.getAll().map { it.eventId })
    }

    @Test
    fun dispatchEventWithCgidIsSentAndLeavesTheDatabase() {
        obtainCgid()
        // The params mix a String and an Int, and both must survive as JSON types.
        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_UPDATE, mapOf("sku" to "gold", "count" to 2))

        waitFor("the acknowledged event to leave the database") { server.events.size == 1 && storedEvents().isEmpty() }
        val sent = server.events.single()
        // PURCHASE_UPDATE goes out under this name.
        assertEquals("purchases_updated_listener_event", sent.getString("name"))
        assertEquals(StatsUtils.initLocalPrefs(app).cgid, sent.getString("cgid"))
        assertEquals("gold", sent.getJSONObject("optional-params").getString("sku"))
        assertEquals(2, sent.getJSONObject("optional-params").getInt("count"))
        // The request wraps its events under stats, together with apid and clid.
        val stats = server.statsRequests.single().getJSONObject("stats")
        assertEquals("app-1", stats.getString("apid"))
        assertEquals(StatsUtils.initLocalPrefs(app).clientId, stats.getString("clid"))
    }

    @Test
    fun dispatchEventWithoutCgidSendsConfigRequestAndKeepsEvent() {
        PelririxStats.setApId(app, "app-1")
        // With no cgid stored, the event must wait in the database while a config request goes
        // out.
        PelririxStats.dispatchEvent(app, EventNames.PRODUCTS)

        waitFor("the config answer") { StatsUtils.initLocalPrefs(app).isFirstConfigReceived }
        assertEquals(1, server.configRequests.size)
        assertTrue(server.statsRequests.isEmpty())
        assertEquals(listOf(EventNames.PRODUCTS), storedEvents().map { it.name })
    }

    @Test
    fun dispatchAdViewedEventSendsAdUnit() {
        obtainCgid()
        PelririxStats.dispatchAdViewedEvent(app, "unit-9")

        waitFor("the ad event") { server.events.size == 1 && storedEvents().isEmpty() }
        val sent = server.events.single()
        assertEquals("ad_viewed", sent.getString("name"))
        // optional-params must hold only the adunit key.
        assertEquals("{\"adunit\":\"unit-9\"}", sent.getJSONObject("optional-params").toString())
    }

    @Test
    fun refusedStatsKeepEventsAndEveryAnswerClearsTheFlag() {
        val prefs = StatsUtils.initLocalPrefs(app)
        prefs.cgid = "cg-never-issued"
        PelririxStats.dispatchEvent(app, EventNames.PRODUCTS)

        waitFor("the refused stats answer") { server.statsRequests.size == 1 && !ResponseParser.statsFlag }
        assertEquals(2, prefs.prefs.getInt("last_ret_value_stats", 0))
        assertEquals(1, storedEvents().size)

        // With the database empty, the next attempt must send nothing (still one request) yet
        // still clear the flag.
        runBlocking(Dispatchers.IO) { StatsUtils.getDatabase(app).clearAllTables() }
        StatsUtils.sendStatsRequest(app)
        waitFor("the flag after an empty database") { !ResponseParser.statsFlag }
        assertEquals(1, server.statsRequests.size)
    }
}
