/*
 * Resume frame for StatsUtils.getDatabase that keeps a context and a Mutex across a suspension. A
 * resume stores the result and calls getDatabase again with this object as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexContinuation(val statsUtils: StatsUtils, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var appContext: Context? = null
    var mutex: Mutex? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this entry as a resume.
        label = label or Integer.MIN_VALUE
        return (statsUtils::getDatabase as (Context?, Continuation<Any?>) -> Any?)(null, this)
    }
}
