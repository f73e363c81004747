/*
 * Receives the install referrer connection result and passes on one callback value: the referrer
 * string on success, null otherwise. On success the string is saved to local stats preferences
 * before the callback runs. The failure paths broadcast a named stats event instead.
 * CounterReader.readCount runs on the OK, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE paths, but
 * the catch block and a disconnect don't call it.
 */
package app.referrer

import android.content.Context
import android.os.DeadObjectException
import android.util.Log
import app.stats.dispatch.StatsUtils
import app.stats.dispatch2.EventBroadcaster
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val context: Context,
    private val callback: (String?) -> Unit
) : InstallReferrerStateListener {

    /**
     * Response codes other than the three handled here hand on null as well.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Connection established.
                    val response: ReferrerDetails = client.installReferrer
                    val referrerUrl: String = response.installReferrer
                    // Saved before the callback so the value is stored when the caller reacts,
                    // though an apply write may still be pending on disk.
                    StatsUtils.initLocalPrefs(context).setInstallReferrer(referrerUrl)
                    CounterReader.readCount()
                    Log.d("tOU", "onInstallReferrerSetupFinished: $referrerUrl")
                    callback(referrerUrl)
                } catch (e: DeadObjectException) {
                    e.printStackTrace()
                    EventBroadcaster.broadcastEvent(
                        context,
                        "event_referral_dead_object_caught"
                    )
                    callback(null)
                }
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                // API not available on the current Play Store app.
                CounterReader.readCount()
                Log.d("tOU", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED")
                EventBroadcaster.broadcastEvent(context, "event_referral_feature_not_supported")
                callback(null)
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                // Connection could not be established.
                CounterReader.readCount()
                Log.d("tOU", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE")
                EventBroadcaster.broadcastEvent(context, "event_referral_service_unavailable")
                callback(null)
            }

            else -> callback(null)
        }
    }

    /**
     * This can arrive after setup has already finished, so the callback may run a second time, now
     * with null, and callers must tolerate repeated calls.
     */
    override fun onInstallReferrerServiceDisconnected() {
        EventBroadcaster.broadcastEvent(context, "event_referral_disconnected")
        callback(null)
    }

}
