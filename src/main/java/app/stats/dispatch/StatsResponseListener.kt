/*
 * Handles the server reply. A failure is logged, and a JSON reply is parsed as config. In both
 * cases the config flag is reset afterwards. After any response, even a null one, the first-config
 * marker is set and first_config_received is broadcast, but only once.
 */
package app.stats.dispatch

import analytics.ResponseParser
import analytics.ResponseCallback
import android.content.Context
import android.util.Log
import app.stats.dispatch2.EventBroadcaster
import org.json.JSONObject
import java.io.IOException

internal class StatsResponseListener(private val context: Context) : ResponseCallback {
    override fun onFailure(e: IOException?) {
        e?.let { e1 ->
            Log.e("VendorStats", "Failed with ${e1.message}")
            e1.printStackTrace()
        }
        ResponseParser.resetConfigFlag()
    }

    override fun onResponse(response: JSONObject?) {
        Log.d("VendorStats", "res=${response}")
        response?.let { res -> ResponseParser.parseConfigResponse(context, res) }
        ResponseParser.resetConfigFlag()
        // If localPrefs is null, the marker and the broadcast are skipped.
        StatsUtils.localPrefs?.apply {
            if (!isFirstConfigReceived) {
                setFirstConfigReceived()
                EventBroadcaster.broadcastEvent(this@StatsResponseListener.context, "first_config_received")
            }
        }
    }
}
