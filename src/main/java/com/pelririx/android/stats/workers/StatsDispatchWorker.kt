/*
 * Runs as background work to send a stats request through StatsUtils, with the application context
 * the worker was created with.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.stats.dispatch.StatsUtils

class StatsDispatchWorker (context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    val appContext = context

    companion object{
        var workerCount = 0
    }

    override suspend fun doWork(): Result {
        val result = Result.success()
        Log.d("StatsDispatchWorker","Doing Stats request")
        try {
            StatsUtils.sendStatsRequest(appContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Success is returned even after an exception, so WorkManager does not retry a failed
        // send.
        return result
    }
}
