/*
 * Registers a unique periodic WorkManager job that runs ConfigDispatchWorker every
 * configRequestInterval hours, as read from local prefs.
 */
package scheduling

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.stats.dispatch.StatsUtils
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import java.util.concurrent.TimeUnit

internal object ConfigDispatchScheduler {
    internal fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val interval = StatsUtils.getLocalPrefs(context).configRequestInterval
        Log.d("StatsUtils", "Interval that DAU worker is running is ${interval} hours")
        // The initial delay equals the period. For example, with an interval of 24 the first run
        // comes about 24 hours after scheduling, and later runs come about every 24 hours.
        val request = PeriodicWorkRequestBuilder<ConfigDispatchWorker>(interval, TimeUnit.HOURS)
            .addTag("quick_config_dispatch_worker")
            .setInitialDelay(
                interval, TimeUnit.HOURS
            ).build()
        // UPDATE keeps the single job under this name and applies the new request, so calling
        // schedule again does not add a second job.
        workManager.enqueueUniquePeriodicWork(
            "quick_config_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
