/*
 * Schedules StatsDispatchWorker as unique periodic work under its own name, repeating every
 * statsRequestInterval hours from local prefs.
 */
package scheduling

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.stats.dispatch.StatsUtils
import com.pelririx.android.stats.workers.StatsDispatchWorker
import java.util.concurrent.TimeUnit

internal object StatsDispatchScheduler {
    internal fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val interval = StatsUtils.getLocalPrefs(context).statsRequestInterval
        Log.d("StatsUtils", "Stats interval set to ${interval} hours")
        // No run happens right away. With an interval of 6, the first run comes after about 6
        // hours, and later runs come roughly every 6 hours.
        val request = PeriodicWorkRequestBuilder<StatsDispatchWorker>(interval, TimeUnit.HOURS)
            .addTag("quick_stats_dispatch_worker")
            .setInitialDelay(
                interval, TimeUnit.HOURS
            ).build()
        // UPDATE swaps in the new interval for the existing job instead of enqueueing a duplicate.
        workManager.enqueueUniquePeriodicWork(
            "quick_stats_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
