/*
 * Nests the stats payload under the "stats" key, using a StatsPayloadBuilder built from the
 * context and the given list of JsonBuilder entries.
 */
package analytics

import android.content.Context

class StatsRequestBuilder(
    val context: Context,
    val stats: List<JsonBuilder>
) : ((JsonBuilder) -> Unit) {
    override fun invoke(configOptions: JsonBuilder) {

        //append stats payload
        configOptions.putObject(
            "stats", StatsPayloadBuilder(
                context,
                stats
            )
        )
    }
}
