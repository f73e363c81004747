/*
 * Stores one event, then on the main thread either sends stats or, if no cgid has been received
 * yet, sends a config request.
 */
package app.stats.dispatch

import android.content.Context
import app.stats.dispatch2.StatsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProcessStatsEventAction(private val context: Context, private val event: StatsEvent) {
    suspend fun run() {
        StatsUtils.insertEvent(context, event)
        withContext(Dispatchers.Main) {
            // This throws if localPrefs is null or reading it fails, and the event is already
            // inserted by then.
            val localPrefs = runCatching { StatsUtils.localPrefs }.getOrNull() ?: throw Exception(
                "Please initialize QuickStats first by calling Quickstats.initialise()"
            )
            if (localPrefs.cgid.isNotBlank())
                StatsUtils.sendStatsRequest(context)
            else
                StatsUtils.sendConfigRequest(context,null,null)
        }
    }
}
