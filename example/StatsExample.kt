/*
 * A short example of an app that uses the SDK, run under Robolectric as its Android host:
 *     mvn -q -Pexample test
 * It first does the host's part (the stand-in servers and referrer service, WorkManager, the
 * process coming to the foreground), then calls the SDK as an app does, and prints what the
 * stand-in server received and what the SDK stored. It asserts nothing.
 */
package example

import analytics.ResponseParser
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.dispatch.StatsUtils
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.EventNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InstallReferrerStandIn
import stubs.StatsServerStandIn

@RunWith(RobolectricTestRunner::class)
class StatsExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        fun storedEvents() = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }
        fun idleUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        // The host's part.
        val server = StatsServerStandIn(0)
        PelririxStats.configServerUrl = server.configUrl
        PelririxStats.statsServerUrl = server.statsUrl
        InstallReferrerStandIn.install(app, "utm_source=example&utm_campaign=winter")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        // The app's part.
        PelririxStats.setApId(app, "example-app")
        PelririxStats.setAcId(app, "example-account")
        PelririxStats.initialise(app)
        idleUntil { app.getSharedPreferences("quick_stats", 0).getBoolean("first_config_received", false) }

        // An activity starts: the process comes to the foreground and the day's first DAU is sent.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        PelririxStats.dispatchEvent(app, EventNames.PURCHASE_UPDATE, mapOf("sku" to "gold_pack", "price" to 4.99))
        PelririxStats.dispatchAdViewedEvent(app, "banner-home")
        // A stats request under way makes later syncs wait for the next round.
        idleUntil { server.events.size + storedEvents().size == 3 && !ResponseParser.statsFlag }

        // Later WorkManager runs the periodic stats worker, which sends whatever is still stored.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val statsWork = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_stats_dispatch_worker").get().single().id
        driver.setInitialDelayMet(statsWork)
        driver.setPeriodDelayMet(statsWork)
        idleUntil { server.events.size == 3 && storedEvents().isEmpty() }

        println("The SDK stored: ${app.getSharedPreferences("quick_stats", 0).all.toSortedMap()}")
        println("Events left in the database: ${storedEvents()}")
        server.stop()
    }
}
