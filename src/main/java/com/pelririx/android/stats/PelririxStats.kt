/*
 * Entry point for the stats library. It starts the install referrer lookup and the config and
 * stats schedulers, registers a process lifecycle observer, keeps ids in local preferences, and
 * queues events on IO-dispatcher coroutines. Each dispatch call launches into a new CoroutineScope
 * and returns before the event is stored.
 */
package com.pelririx.android.stats

import analytics.ResponseParser
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.referrer.InstallReferrerFetcher
import app.stats.dispatch.AdvertiserIdHandler
import app.stats.dispatch.DispatchEventLambda
import app.stats.dispatch.ProcessStatsEventAction
import app.stats.dispatch.StatsUtils
import app.stats.dispatch2.StatsEvent
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.events.ApplicationObserver
import com.pelririx.android.stats.events.EventNames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scheduling.ConfigDispatchScheduler
import scheduling.StatsDispatchScheduler
import app.stats.QuickStatsPrefs

object PelririxStats {
    const val TAG = "PelririxStats"

    /**
     * Addresses of the config and stats servers that the requests are posted to.
     */
    var configServerUrl = "https://traffic.stats.example/config"
    var statsServerUrl = "https://stats.vendor.example/stats"

    /**
     * optionalParams may be null. The event is built on the caller's thread, then
     * DispatchEventLambda inserts it and runs the sync step.
     */
    fun dispatchEvent(context: Context, eventName: EventNames, optionalParams: Map<String, Any?>? = null) {
        val event: StatsEvent = StatsUtils.createEvent(eventName, optionalParams)
        CoroutineScope(Dispatchers.IO).launch(block = DispatchEventLambda(context, event, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * This function is used to set current app ID.
     */
    fun setApId(context: Context, apid: String) {
        StatsUtils.initLocalPrefs(context).setAppId(apid)
    }

    fun setAcId(context: Context, acid: String) {
        StatsUtils.initLocalPrefs(context).setAcid(acid)
    }

    fun initialise(context: Context) {
        ResponseParser.configFlag = false
        ResponseParser.statsFlag = false
        val idHandler = AdvertiserIdHandler(context)
        val localPrefs: QuickStatsPrefs = StatsUtils.initLocalPrefs(context)
        // A null or blank stored referrer counts as missing and leads to a fresh fetch below.
        val referrer: String? = localPrefs.installReferrer

        // a stored install referrer is handed on directly
        if (!referrer.isNullOrBlank()) idHandler(referrer) else {
            // get install referrer and proceed
            val client: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
            // The referrer client connects on an IO coroutine, so initialise does not wait for the
            // fetch to finish.
            CoroutineScope(Dispatchers.IO).launch { InstallReferrerFetcher(client, context, idHandler).connect() }
        }
        ConfigDispatchScheduler.schedule(context)
        StatsDispatchScheduler.schedule(context)
        // initialise must run on the main thread, because addObserver on a lifecycle registry
        // checks for it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(context))
    }

    fun dispatchAdViewedEvent(context: Context, adUnitId: String) {
        // Unlike dispatchEvent, this event carries the ad unit under the key adunit and goes to
        // ProcessStatsEventAction instead of the insert-then-sync lambda.
        val event: StatsEvent = StatsUtils.createEvent(EventNames.AD_VIEWED, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch { ProcessStatsEventAction(context, event).run() }
    }
}
