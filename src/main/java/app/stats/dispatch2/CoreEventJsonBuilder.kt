/*
 * Serialises a stored StatsEvent into a JsonBuilder as name, event id, row sequence, time string
 * and cgid, with no optional parameters.
 */
package app.stats.dispatch2

import analytics.JsonBuilder

class CoreEventJsonBuilder(val event: StatsEvent) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.put("name", event.name.printableName)
        builder.put("id", event.eventId)
        builder.put("sequence", event.id)
        builder.put("time", event.time.toString())
        builder.put("cgid", event.cgid)
    }
}
