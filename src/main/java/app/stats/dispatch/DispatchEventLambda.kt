/*
 * Runs one coroutine that stores a single stats event through StatsUtils.insertEvent and then runs
 * StatsSyncAction on the main dispatcher. The label field records where a resume continues: 0
 * starts the coroutine, 1 means the insert has finished, and 2 means the sync has finished.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import android.content.Context
import app.stats.dispatch2.StatsEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DispatchEventLambda(val appContext: Context, val event: StatsEvent, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope?, Continuation<Unit?>?, Any?> {
    /**
     * invokeSuspend sets this step index before each suspending call, so a resume skips the steps
     * that already ran.
     */
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                val insertFirst: suspend () -> Any? = { StatsUtils.insertEvent(appContext, event) }
                if (insertFirst.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Resumed after insertEvent suspended, so this falls through to the sync step without
            // inserting again.
            1 -> {}
            2 -> return Unit
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // runs withContext with this lambda as its continuation
        val syncOnMain: suspend () -> Any? = {
            withContext(Dispatchers.Main) { StatsSyncAction(appContext).run() }
        }
        // Set before withContext starts, so if it suspends, the resume returns Unit at once.
        label = 2
        if (syncOnMain.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return DispatchEventLambda(appContext, event, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope?, p2: Continuation<Unit?>?): Any? {
        // p2 must be non-null. Each invoke builds a fresh instance through create, so the label
        // starts at 0 and the event is inserted anew.
        return (create(p1, p2!!) as DispatchEventLambda).invokeSuspend(Result.success(Unit))
    }
}
