package analytics

import android.content.Context

/**
 * Request body hook that nests the given stats under the "stats" key of the options it is applied
 * to.
 */
class StatsRequestBuilder(
    val context: Context,
    val stats: List<Stat>
) : ((ConfigOptions) -> Unit) {
    override fun invoke(configOptions: ConfigOptions) {

        //append stats payload
        configOptions.put(
            "stats", StatsPayloadBuilder(
                context,
                stats
            )
        )
    }
}
