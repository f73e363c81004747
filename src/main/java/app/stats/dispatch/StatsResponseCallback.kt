/*
 * Handles the stats server's reply to a request. A response that parses as accepted launches a
 * background delete of the request's events, and both the response path and the failure path clear
 * the stats flag afterwards.
 */
package app.stats.dispatch

import android.content.Context
import android.util.Log
import analytics.ResponseCallback
import analytics.ResponseParser
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class StatsResponseCallback(val context: Context, val request: JSONObject) : ResponseCallback {

    override fun onResponse(response: JSONObject?) {
        Log.d("PelririxStats", "res=$response")
        if (response != null) {
            // The sent events are deleted only when parseStatsResponse returns true; a null
            // response skips parsing entirely.
            if (ResponseParser.parseStatsResponse(context, response)) {
                // launch returns at once, so the delete may still be running when the flag is
                // reset below.
                CoroutineScope(Dispatchers.IO).launch(block = StatsResponseLambda(request, context, null) as suspend CoroutineScope.() -> Unit)
            }
        }
        ResponseParser.resetStatsFlag()
    }

    override fun onFailure(e: IOException?) {
        // A null exception is not logged; only the flag is reset.
        if (e != null) {
            Log.e("PelririxStats", "Failed with " + e.message)
            e.printStackTrace()
        }
        ResponseParser.resetStatsFlag()
    }
}
