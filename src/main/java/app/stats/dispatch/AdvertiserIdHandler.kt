/*
 * Given a referrer, this looks up the advertising ID on an IO coroutine, saves it to local prefs
 * on the main thread, and then sends a config request with the referrer and the ID.
 */
package app.stats.dispatch

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AdvertiserIdHandler(private val context: Context) : (String?) -> Unit {
    override fun invoke(referrer: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            // If the lookup or the save fails, the ID becomes null, and the config request is
            // still sent.
            val advertiserId: String? = try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                withContext(Dispatchers.Main) {
                    StatsUtils.getLocalPrefs(context).setAdvertisingId(adInfo.id)
                }
                Log.d("StatsUtils", "requestAdvertiserId: saved advid is ${adInfo.id}")
                adInfo.id
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            StatsUtils.sendConfigRequest(context, referrer, advertiserId)
        }
    }
}
