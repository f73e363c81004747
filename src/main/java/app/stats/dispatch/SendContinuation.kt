@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SendContinuation(val statsUtils: StatsUtils, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks a resume so getEvents continues from its saved state in this frame.
        label = label or Integer.MIN_VALUE
        // The null argument is ignored on resume; state is kept in this continuation.
        return (statsUtils::getEvents as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }
}
