/*
 * Nests ConfigRequestBuilder's output under a "command" key, so applying this to a JsonBuilder
 * yields {"command": {...}}.
 */
package analytics

import android.content.Context

class ConfigBuilder(private val context: Context,
                    private val referral: String?,
                    private val advertisingId: String?
) : (JsonBuilder) -> Unit {

    override fun invoke(json: JsonBuilder) {
        json.putObject("command", ConfigRequestBuilder(context, referral, advertisingId))
    }
}
