/*
 * Sends debug and error messages to the Android log under the "Http" tag, and stays silent
 * whenever enabled is false.
 */
package analytics

import android.util.Log

object ConfigFlags {

    var enabled: Boolean = true

    fun logDebug(message: String?) {
        if (enabled)
            Log.d("Http", message!!)
    }

    fun logError(message: String?) {
        if (enabled)
            Log.e("Http", message!!)
    }
}
