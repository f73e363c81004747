/*
 * Triggers a stats send through StatsUtils.sendStatsRequest and does nothing else.
 */
package app.stats.dispatch

import android.content.Context

class ResetStatsAction internal constructor(private val context: Context) {
    fun run(): Unit = StatsUtils.sendStatsRequest(context)
}
