package com.pelririx.android.stats

import analytics.ResponseParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.stats.dispatch.StatsUtils
import com.pelririx.android.stats.events.EventNames
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DailyUsersAndWorkersTest : SdkTestBase() {

    private fun dauEvents() = server.events.filter { it.getString("name") == "dau" }

    @Test
    fun firstForegroundSendsOneRealDau() {
        obtainCgid()
        PelririxStats.initialise(app)
        // The host's part: an activity starting brings the process to the foreground.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)

        // An empty database means the acknowledged DAU has been deleted.
        waitFor("the DAU") { dauEvents().isNotEmpty() && storedEvents().isEmpty() }
        assertEquals(false, dauEvents().single().getJSONObject("optional-params").getBoolean("synthetic"))
    }

    @Test
    fun missedDaysAreBackfilledOnceADay() {
        obtainCgid()
        val prefs = StatsUtils.initLocalPrefs(app)
        // 3 * 24 + 1 = 73 hours ago, so the expected result is today's real DAU plus synthetic
        // ones for 1 and 2 days back.
        prefs.setLatestDauTimestamp(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3 * 24 + 1))
        StatsUtils.addDausIfMissing(app)

        // Waiting for statsFlag to clear as well means the exchange is over before the second call
        // below.
        waitFor("three DAUs") { dauEvents().size == 3 && storedEvents().isEmpty() && !ResponseParser.statsFlag }
        val (real, synthetic) = dauEvents().partition { !it.getJSONObject("optional-params").getBoolean("synthetic") }
        val today = real.single().getLong("time")
        // The day gap comes from the difference in millis, for example 48 hours gives 2; it is
        // sorted because the arrival order isn't checked.
        assertEquals(listOf(1L, 2L), synthetic.map { TimeUnit.MILLISECONDS.toDays(today - it.getLong("time")) }.sorted())

        // A second call on the same day must store nothing and send no second stats request.
        StatsUtils.addDausIfMissing(app)
        assertTrue(!ResponseParser.statsFlag && storedEvents().isEmpty())
        assertEquals(1, server.statsRequests.size)
    }

    @Test
    fun periodicWorksUseStoredIntervalsAndSendRequests() {
        PelririxStats.setApId(app, "app-1")
        // A stored interval of 5 must give a 5-hour repeat, while stats, with none stored, gets 2
        // hours.
        StatsUtils.initLocalPrefs(app).putPreference("config-request-interval", 5)
        PelririxStats.initialise(app)
        val works = WorkManager.getInstance(app)
        val config = works.getWorkInfosForUniqueWork("quick_config_dispatch_worker").get().single()
        val stats = works.getWorkInfosForUniqueWork("quick_stats_dispatch_worker").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(5), config.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.HOURS.toMillis(2), stats.periodicityInfo!!.repeatIntervalMillis)
        // initialise's own config request must finish first, so the worker's request is the second
        // one counted.
        waitFor("initialise's config answer") { StatsUtils.initLocalPrefs(app).isFirstConfigReceived && !ResponseParser.configFlag }

        // TestListenableWorkerBuilder runs doWork directly, without waiting for WorkManager's
        // schedule.
        runBlocking { TestListenableWorkerBuilder<ConfigDispatchWorker>(app).build().doWork() }
        waitFor("the worker's config request") { server.configRequests.size == 2 }

        // The event goes straight into the database, so only the stats worker can send it.
        runBlocking(Dispatchers.IO) { StatsUtils.insertEvent(app, StatsUtils.createEvent(EventNames.PRODUCTS, null)) }
        runBlocking { TestListenableWorkerBuilder<StatsDispatchWorker>(app).build().doWork() }
        waitFor("the worker's stats request") { server.events.size == 1 && storedEvents().isEmpty() }
    }
}
