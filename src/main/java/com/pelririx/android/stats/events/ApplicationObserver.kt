/*
 * Observes a lifecycle and, on each start, asks StatsUtils to record daily-active entries if they
 * are missing. A weak reference keeps the application context from being held alive, and if that
 * context is gone, only a debug log is written.
 */
package com.pelririx.android.stats.events

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.stats.dispatch.StatsUtils
import app.stats.dispatch2.EventBroadcaster
import java.lang.ref.WeakReference

class ApplicationObserver(context: Context) : DefaultLifecycleObserver {
    private val appContext = WeakReference(context.applicationContext)
    private val logTag = "ApplicationObserver"

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val context = appContext.get()
        if (context == null) Log.d(logTag, "onStart: no context. Can't send DAU") else {
            try {
                StatsUtils.addDausIfMissing(context)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed DAU write is reported as a broadcast event instead of being rethrown.
                EventBroadcaster.broadcastEvent(context, "event_dau_caught")

            }

        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
