/*
 * Runs one coroutine that stores a list of events through StatsUtils.insertEvents and then runs
 * ResetStatsAction on the main dispatcher. Labels 0, 1 and 2 mark the start, the finished insert
 * and the finished reset.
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

internal class SendAndNotifyLambda(val appContext: Context, val events: List<StatsEvent>, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope?, Continuation<Unit?>?, Any?> {
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // Set before the insert starts so that, if insertEvents suspends, the resume
                // enters the empty branch and goes straight on to the reset.
                label = 1
                val insertFirst: suspend () -> Any? = { StatsUtils.insertEvents(appContext, events) }
                if (insertFirst.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> {}
            // Resume after withContext finished: the reset already ran, so the coroutine
            // completes.
            2 -> return Unit
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // runs withContext with this lambda as its continuation
        val resetOnMain: suspend () -> Any? = {
            withContext(Dispatchers.Main) { ResetStatsAction(appContext).run() }
        }
        label = 2
        if (resetOnMain.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SendAndNotifyLambda(appContext, events, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope?, p2: Continuation<Unit?>?): Any? {
        // p2 must be non-null. A new instance is started with a success result, so every invoke
        // runs both steps from the start.
        return (create(p1, p2!!) as SendAndNotifyLambda).invokeSuspend(Result.success(Unit))
    }
}
