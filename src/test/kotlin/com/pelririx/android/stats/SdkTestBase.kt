package com.pelririx.android.stats

import analytics.ResponseParser
import android.app.Application
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.dispatch.StatsUtils
import app.stats.dispatch2.StatsEvent
import com.pelririx.android.stats.storage.StatsDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StatsServerStandIn

/**
 * Does the host's part that an app's merged manifest would (WorkManager initialised), starts the
 * stand-in server on this machine and points the SDK at it, and gives each test a fresh SDK state.
 */
abstract class SdkTestBase {
    lateinit var app: Application
    lateinit var server: StatsServerStandIn

    @Before
    fun setUpHost() {
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StatsServerStandIn(0)
        PelririxStats.configServerUrl = server.configUrl
        PelririxStats.statsServerUrl = server.statsUrl
        StatsUtils.localPrefs = null
        ResponseParser.configFlag = false
        ResponseParser.statsFlag = false
    }

    @After
    fun tearDownHost() {
        server.stop()
        // The SDK keeps its database and the process lifecycle in statics: give the next test new ones.
        val database = StatsUtils::class.java.getDeclaredField("database").apply { isAccessible = true }
        (database.get(StatsUtils) as StatsDatabase?)?.close()
        database.set(StatsUtils, null)
        val owner = ProcessLifecycleOwner.get()
        owner.javaClass.getDeclaredField("registry").apply { isAccessible = true }.set(owner, LifecycleRegistry(owner))
    }

    /** Waits for a condition while idling the main looper, which the SDK switches to. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun storedEvents(): List<StatsEvent> = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }

    /** Runs a config exchange with the stand-in server, so that the SDK holds a cgid it issued. */
    fun obtainCgid() {
        PelririxStats.setApId(app, "app-1")
        StatsUtils.sendConfigRequest(app, null, null)
        waitFor("a cgid") { StatsUtils.initLocalPrefs(app).cgid.isNotBlank() && !ResponseParser.configFlag }
    }
}
