/*
 * Converts org.json trees into plain Kotlin maps and lists, and decodes an array of event objects
 * into StatsEvent values. toMap and toList call each other, so nested objects and arrays become
 * nested maps and lists at any depth.
 */
package analytics

import app.stats.dispatch2.StatsEvent
import com.pelririx.android.stats.events.EventNames
import org.json.JSONArray
import org.json.JSONObject

object JsonMapper {
    fun toMap(obj: JSONObject): LinkedHashMap<String, Any?> {
        // The LinkedHashMap keeps keys in the order the JSONObject iterator yields them.
        val map = linkedMapOf<String, Any?>()
        val keysItr = obj.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            // A JSON null arrives as the JSONObject.NULL sentinel and is stored as that sentinel,
            // not as Kotlin null.
            var value = obj.get(key)

            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            map[key] = value
        }
        return map
    }

    fun toList(array: JSONArray): ArrayList<Any?> {
        val list = arrayListOf<Any?>()
        for (i in 0 until array.length()) {
            var value = array.get(i)
            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            list.add(value)
        }
        return list
    }

    fun parseEvents(ja: JSONArray): ArrayList<StatsEvent> {
        val events = arrayListOf<StatsEvent>()
        for (i in 0 until ja.length()) {
            // An element that is not an object throws ClassCastException and aborts the whole
            // parse.
            val jo = ja.get(i) as JSONObject

            // An unrecognised name falls back to AD_VIEWED instead of failing. A missing id, time
            // or cgid makes getString or getLong throw JSONException.
            val name = EventNames.eventsByPrintableName[jo.getString("name")] ?: EventNames.AD_VIEWED
            val id = jo.getString("id")
            val time = jo.getLong("time")
            val cgid = jo.getString("cgid")

            // adunit is optional and becomes null when the key is absent.
            val adunit = if (jo.has("adunit")) jo.getString("adunit") else null
            val event = StatsEvent(name, id, time, cgid, adunit)
            events.add(event)
        }

        return events
    }
}
