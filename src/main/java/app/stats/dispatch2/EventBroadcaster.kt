/*
 * Sends an explicit broadcast carrying an event name to each receiver, in any installed package,
 * that handles the custom_firebase_event action. Any exception during the lookup or the sending is
 * printed and swallowed, so callers never see a failure.
 */
package app.stats.dispatch2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object EventBroadcaster {
    fun broadcastEvent(context: Context, eventName: String) {
        try {
            val customEventIntent = Intent("custom_firebase_event")
            val receivers = context.packageManager.queryBroadcastReceivers(customEventIntent, 0)
            val receiversWithMetaData = context.packageManager.queryBroadcastReceivers(Intent("custom_firebase_event"), PackageManager.GET_META_DATA)

            // Receivers from the first query are sent to only when the metadata query finds at
            // least one. The same Intent is reused, with its component reset for each receiver.
            if (receiversWithMetaData.size > 0) {
                receivers.forEach {
                    val component = ComponentName(it.activityInfo.applicationInfo.packageName, it.activityInfo.name)
                    customEventIntent.putExtra("eventName", eventName)
                    customEventIntent.component = component
                    context.sendBroadcast(customEventIntent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
