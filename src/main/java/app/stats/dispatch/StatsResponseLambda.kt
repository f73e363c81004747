/*
 * Deletes from the database the events that an accepted stats request carried, running as a
 * coroutine on an IO scope. The events are read back out of the request JSON, not the response, so
 * the deleted list is the one the request sent.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.stats.dispatch

import android.content.Context
import android.util.Log
import analytics.JsonMapper
import app.stats.dispatch2.StatsEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StatsResponseLambda(val jsonRequest: JSONObject, val appContext: Context, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope?, Continuation<Unit?>?, Any?> {
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // The local shadows the field. The request must hold a "stats" object with an
                // "events" array, e.g. {"stats":{"events":[...]}}. Otherwise getJSONObject or
                // getJSONArray throws JSONException and nothing is deleted.
                val jsonRequest: JSONObject = jsonRequest.getJSONObject("stats")
                // The parsed list is logged and passed unchanged to deleteEvents.
                val parsedEvents: ArrayList<StatsEvent> = JsonMapper.parseEvents(jsonRequest.getJSONArray("events"))
                Log.d("StatsUtils", "onResponse: $parsedEvents")
                label = 1
                // Label is set to 1 before the call so a resume after suspension lands in the
                // finished branch instead of parsing again. The acknowledged events leave the
                // database.
                val deleteSent: suspend () -> Any? = { StatsUtils.deleteEvents(appContext, parsedEvents) }
                if (deleteSent.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Resumed after deleteEvents suspended; the delete already ran, so nothing more is
            // done.
            1 -> {}
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Both the direct path and the resume path end here with Unit.
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StatsResponseLambda(jsonRequest, appContext, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope?, p2: Continuation<Unit?>?): Any? {
        // A fresh instance per invoke starts at label 0 with the same request and context.
        return (create(p1, p2!!) as StatsResponseLambda).invokeSuspend(Result.success(Unit))
    }
}
