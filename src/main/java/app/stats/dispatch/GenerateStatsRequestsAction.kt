/*
 * Builds one JSON request from every stored stats event and posts it to the stats server. Events
 * with no optional params are built with CoreEventJsonBuilder and the rest with EventJsonBuilder.
 * The whole list is then wrapped by StatsRequestBuilder and sent with a StatsResponseCallback that
 * gets the same request body. ResponseParser.statsFlag is cleared when the event list is empty or
 * when building or sending throws.
 */
package app.stats.dispatch

import analytics.ConfigFlags
import analytics.JsonBuilder
import analytics.RequestBuilder
import analytics.ResponseParser
import analytics.StatsRequestBuilder
import android.content.Context
import android.util.Log
import app.stats.dispatch2.CoreEventJsonBuilder
import app.stats.dispatch2.EventJsonBuilder
import com.pelririx.android.stats.PelririxStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GenerateStatsRequestsAction(private val context: Context) {
    internal suspend fun run() {
        val events = StatsUtils.getEvents(context)
        val list = events.map { statsEvent ->
            val optionalParams = statsEvent.optionalParams

            // A null, empty or whitespace-only optionalParams counts as absent.
            if (optionalParams == null || optionalParams.isBlank()) {
                JsonBuilder().apply { CoreEventJsonBuilder(statsEvent).invoke(this) }
            } else {
                JsonBuilder().apply { EventJsonBuilder(statsEvent).invoke(this) }
            }
        }

        if (list.isNotEmpty()) {
            // Building and sending the request run on the main dispatcher, while the events are
            // read in the caller's context.
            withContext(Dispatchers.Main) {
                try {
                    val statsRequest = JsonBuilder().apply { StatsRequestBuilder(context, list).invoke(this) }
                    RequestBuilder().apply {
                        url = PelririxStats.statsServerUrl

                        ConfigFlags.enabled = false
                        debug = false
                    }.withJsonBody(statsRequest).send(StatsResponseCallback(context, statsRequest))
                } catch (e: Exception) {
                    ResponseParser.statsFlag = false
                    e.printStackTrace()
                }
            }
        } else {
            // With no events, no request is made, and the flag is cleared here instead.
            ResponseParser.statsFlag = false
            Log.d("StatsUtils", "generateStatsRequest: Not sending stats as DB is empty")
        }
    }
}
