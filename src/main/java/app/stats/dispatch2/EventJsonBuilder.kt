/*
 * Serialises a StatsEvent into a JsonBuilder with the same five core fields as
 * CoreEventJsonBuilder, plus optional-params, which is parsed from the stored JSON string or is
 * null when that string is absent.
 */
package app.stats.dispatch2

import analytics.JsonBuilder
import org.json.JSONObject

class EventJsonBuilder(val event: StatsEvent) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.put("name", event.name.printableName)
        builder.put("id", event.eventId)
        builder.put("sequence", event.id)
        builder.put("time", event.time.toString())
        builder.put("cgid", event.cgid)
        builder.put("optional-params", event.optionalParams?.let { JSONObject(it) })
    }
}
