/*
 * Resume frame for StatsUtils.insertEvent. The event field and label keep its state between
 * suspension and resume, and invokeSuspend re-enters insertEvent with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import android.content.Context
import app.stats.dispatch2.StatsEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class EventSendContinuation(val statsUtils: StatsUtils, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var event: StatsEvent? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit tells the re-entered call that it is resuming, not starting.
        label = label or Integer.MIN_VALUE
        return (statsUtils::insertEvent as (Context?, StatsEvent?, Continuation<Any?>) -> Any?)(null, null, this)
    }
}
