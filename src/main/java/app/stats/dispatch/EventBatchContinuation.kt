/*
 * Holds the resume state for StatsUtils.insertEvents. On resume it saves the result and re-enters
 * insertEvents with this object as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import android.content.Context
import app.stats.dispatch2.StatsEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class EventBatchContinuation(val statsUtils: StatsUtils, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var batch: Array<StatsEvent>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the top bit of label marks this entry as a resume rather than a fresh start.
        label = label or Integer.MIN_VALUE
        return (statsUtils::insertEvents as (Context?, Any?, Continuation<Any?>) -> Any?)(null, null, this)
    }
}
