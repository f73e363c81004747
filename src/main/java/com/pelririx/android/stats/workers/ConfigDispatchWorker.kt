/*
 * Runs as background work to send a config request through StatsUtils, with both optional
 * arguments null.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.stats.dispatch.StatsUtils

class ConfigDispatchWorker (context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    val appContext = context

    companion object{
        var workerCount = 0
    }

    override suspend fun doWork(): Result {
        val result = Result.success()
        Log.d("ConfigDispatchWorker","Doing Config request")
        try {
            StatsUtils.sendConfigRequest(appContext, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Success is returned even when the request threw, so WorkManager never retries this work.
        return result
    }
}
