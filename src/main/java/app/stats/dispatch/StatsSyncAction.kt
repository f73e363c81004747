package app.stats.dispatch

import android.content.Context

/**
 * Action class that syncs events. If the client has not yet received any cgid, then sync will send
 * a config request instead.
 */
class StatsSyncAction internal constructor(private val context: Context) {
    fun run() {
        // Any failure reading local prefs becomes an exception asking the caller to initialise
        // first.
        val localPrefs = runCatching { StatsUtils.localPrefs }.getOrNull() ?: throw Exception(
            "Please initialize QuickStats first by calling Quickstats.initialise()"
        )
        // Without a cgid the client cannot send stats yet, so a config request is sent to obtain
        // one.
        if (localPrefs.cgid.isNotBlank()) {
            StatsUtils.sendStatsRequest(context)
        } else {
            StatsUtils.sendConfigRequest(context, null, null)
        }
    }
}
